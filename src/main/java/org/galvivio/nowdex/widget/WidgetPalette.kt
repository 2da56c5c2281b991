/*
 * Colour helpers and surface palettes for the widget. Palette factories take 24-bit RGB values,
 * which rgb() makes opaque. Each factory derives the track from the foreground at a given opacity.
 * surfacePalette picks the Anthropic small palette for Claude and the generic small one otherwise.
 * grokSmall reads its track opacity from trackOpacity, so bars and palette agree.
 */
package org.galvivio.nowdex.widget

import org.galvivio.nowdex.data.Provider

fun Int.withAlpha(opacity: Double): Int {
    // The existing alpha is scaled, not replaced: 255 at 0.6 gives 153, and coerceIn keeps
    // opacities outside 0..1 within the byte range.
    val alpha = (android.graphics.Color.alpha(this) * opacity).toInt().coerceIn(0, 255)
    return android.graphics.Color.argb(
        alpha,
        android.graphics.Color.red(this),
        android.graphics.Color.green(this),
        android.graphics.Color.blue(this),
    )
}

fun Provider.surfacePalette(dark: Boolean): WidgetPalette =
    if (this == Provider.Claude) WidgetPalette.anthropicSmall(dark) else WidgetPalette.small(dark)

/** The accent colour per provider; providers without one use the palette's foreground. */
fun Provider.tint(palette: WidgetPalette): Int = when (this) {
    Provider.Codex -> rgb(0x339CFF)
    Provider.Claude -> WidgetPalette.ANTHROPIC_PRIMARY
    Provider.Cursor -> rgb(0x6B5BFA)
    Provider.Grok -> WidgetPalette.GROK_TINT
    Provider.Kimi -> rgb(0x1783FF)
    Provider.GLM -> rgb(0x3366D9)
    Provider.MiniMax -> rgb(0xE73562)
    Provider.DeepSeek -> rgb(0x4D6BFF)
    // Qoder takes the palette foreground at 60% alpha, so its tint follows the light or dark
    // surface.
    Provider.Qoder -> palette.foreground.withAlpha(0.6)
    Provider.Cline -> rgb(0x5487C8)
    Provider.Antigravity -> rgb(0x4285F4)
    Provider.WorkBuddy -> rgb(0x0DC8A6)
    else -> palette.foreground
}

/** Opacity of the track behind the bars. */
fun Provider.trackOpacity(dark: Boolean): Double = when (this) {
    // Grok's track is fainter on dark surfaces (0.1) than on light ones (0.18); every other
    // provider uses 0.2, matching the palette default.
    Provider.Grok -> if (dark) 0.1 else 0.18
    else -> 0.2
}

/**
 * A full alpha byte is ORed in, so hex must fit in 24 bits, or its high bits would change the
 * alpha.
 */
private fun rgb(hex: Int): Int = 0xFF000000.toInt() or hex

/** The colours of one surface. */
class WidgetPalette(
    val background: Int,
    val foreground: Int,
    val secondary: Int,
    val accent: Int,
    val track: Int,
    val sessionAccent: Int,
) {
    companion object {
        /**
         * These constants already carry full alpha, so tint uses them directly rather than through
         * rgb().
         */
        const val ANTHROPIC_PRIMARY: Int = 0xFFD97757.toInt()
        const val GROK_TINT: Int = 0xFF8E8E93.toInt()

        /**
         * Arguments are background, foreground, secondary, accent and sessionAccent; here accent
         * and sessionAccent share one value.
         */
        fun small(dark: Boolean): WidgetPalette =
            if (dark) palette(0x1C1C1F, 0xF2F2F5, 0x9A9AA2, 0x7FA4FF, 0x7FA4FF)
            else palette(0xFFFFFF, 0x1B1B1F, 0x6E6E76, 0x3A6FF7, 0x3A6FF7)

        fun anthropicSmall(dark: Boolean): WidgetPalette =
            if (dark) palette(0x262624, 0xFAF9F5, 0xA3A29C, 0xD97757, 0x8AB4E0)
            else palette(0xFAF9F5, 0x141413, 0x73726C, 0xD97757, 0x6A9BCC)

        /**
         * This differs from anthropicSmall only in the background value of each mode.
         */
        fun anthropicMedium(dark: Boolean): WidgetPalette =
            if (dark) palette(0x1F1E1D, 0xFAF9F5, 0xA3A29C, 0xD97757, 0x8AB4E0)
            else palette(0xF0EEE6, 0x141413, 0x73726C, 0xD97757, 0x6A9BCC)

        fun grokSmall(dark: Boolean): WidgetPalette {
            val opacity = Provider.Grok.trackOpacity(dark)
            // Passing opacity makes the track the foreground at 0.1 in dark mode or 0.18 in light
            // mode, instead of the 0.2 default.
            return if (dark) palette(0x000000, 0xFFFFFF, 0x8E8E93, 0xFFFFFF, 0x8E8E93, opacity)
            else palette(0xFFFFFF, 0x0A0A0A, 0x71717A, 0x0A0A0A, 0x71717A, opacity)
        }

        /** The track is the foreground at [trackOpacity]. */
        private fun palette(
            background: Int, foreground: Int, secondary: Int, accent: Int, sessionAccent: Int,
            trackOpacity: Double = 0.2,
        ) = WidgetPalette(
            rgb(background), rgb(foreground), rgb(secondary), rgb(accent),
            rgb(foreground).withAlpha(trackOpacity), rgb(sessionAccent),
        )
    }
}
