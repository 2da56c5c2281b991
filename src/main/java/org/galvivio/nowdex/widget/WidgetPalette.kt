package org.galvivio.nowdex.widget

import org.galvivio.nowdex.data.Provider

fun Int.withAlpha(opacity: Double): Int {
    // Scales the existing alpha rather than replacing it: 0xFF at 0.6 gives 153, and a colour with
    // alpha 0x80 at 0.6 gives 76.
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
    // Derived from the palette, so this tint follows the light or dark foreground instead of a
    // fixed colour.
    Provider.Qoder -> palette.foreground.withAlpha(0.6)
    Provider.Cline -> rgb(0x5487C8)
    Provider.Antigravity -> rgb(0x4285F4)
    Provider.WorkBuddy -> rgb(0x0DC8A6)
    else -> palette.foreground
}

/** Opacity of the track behind the bars. */
fun Provider.trackOpacity(dark: Boolean): Double = when (this) {
    Provider.Grok -> if (dark) 0.1 else 0.18
    else -> 0.2
}

/**
 * Forces full opacity on a 24-bit colour, so every fixed tint above is opaque.
 */
private fun rgb(hex: Int): Int = 0xFF000000.toInt() or hex
