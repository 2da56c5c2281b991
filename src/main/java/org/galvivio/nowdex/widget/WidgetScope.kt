package org.galvivio.nowdex.widget

import android.content.Context
import android.text.TextPaint
import androidx.annotation.StringRes
import kotlin.math.max
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageDisplay

/** What one layout draws with: the canvas and the entry it shows. */
class WidgetScope(val c: WidgetCanvas, val entry: WidgetEntry) {
    /**
     * The colour scheme comes from the entry, so every layout built from one entry agrees on light
     * or dark.
     */
    val dark: Boolean get() = entry.dark
    val context: Context get() = c.context

    fun string(@StringRes id: Int): String = context.getString(id)

    fun tint(provider: Provider, palette: WidgetPalette): Int = provider.tint(palette)

    fun surfacePalette(provider: Provider, dark: Boolean): WidgetPalette = provider.surfacePalette(dark)

    fun withAlpha(color: Int, opacity: Double): Int = color.withAlpha(opacity)

    fun secondary(color: Int): Int = color.secondary()
}

/** A rectangle in dp. */
class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Neither size is clamped: a box inset by more than half its width or height comes out
     * negative.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /**
     * Moves all four edges inward by the same amount, e.g. Box(0, 0, 100, 40).inset(8) is (8, 8,
     * 92, 32), 84 wide and 24 high.
     */
    fun inset(by: Float): Box = Box(left + by, top + by, right - by, bottom - by)
}

enum class WidgetFamily { Small, Medium, Large }

/**
 * Everything one widget shows: its accounts, the usage display of the app's settings, its
 * colours and the time the texts are relative to.
 */
class WidgetEntry(
    val items: List<WidgetItem>,
    val display: UsageDisplay,
    val dark: Boolean,
    val now: Long,
) {
    /**
     * Kotlin's first() throws on an empty list, so an entry must hold at least one item before
     * anything reads this.
     */
    val first: WidgetItem get() = items.first()

    /** The percentage shown for [used]: what is left or what is used, as the display says. */
    fun percent(used: Double): Double = if (display == UsageDisplay.Left) max(0.0, 100.0 - used) else used

    /** The filled share of a bar or ring, 0..1. */
    fun progress(used: Double): Double = (percent(used) / 100.0).coerceIn(0.0, 1.0)
}

/** One account as the widget draws it. */
class WidgetItem(
    val accountId: String,
    val provider: Provider,
    val name: String,
    val metrics: List<WidgetMetric>,
    val headline: WidgetFigure?,
    val figures: List<WidgetFigure>,
    val lastUpdated: Long?,
    val resetCredits: Int?,
    val isAvailable: Boolean,
) {
    /** An account with figures but no usage windows is a balance and draws as a wallet. */
    val isBalance: Boolean get() = metrics.isEmpty() && (headline != null || figures.isNotEmpty())
}

class WidgetMetric(
    val id: String,
    val title: String,
    val usedPercent: Double,
    val resetAt: Long?,
    val note: String?,
)

class WidgetFigure(val title: String, val amount: String)

class WalletCard(val title: String, val amount: String?, val fill: Int, val ink: Int)

/** A measured run of text: [ascent] is the distance from its top to its baseline. */
class FittedText(val text: String, val paint: TextPaint) {
    /**
     * Width and font metrics are measured once, when the text is built; changing the paint later
     * leaves them stale, while size reads the paint each time.
     */
    val width: Float = paint.measureText(text)
    /**
     * Font metrics give ascent as a negative offset above the baseline, so it is negated to get a
     * positive distance.
     */
    val ascent: Float = -paint.fontMetrics.ascent
    /**
     * Spans the top of the ascent to the bottom of the descent, without the font's extra leading.
     */
    val height: Float = paint.fontMetrics.descent - paint.fontMetrics.ascent
    val size: Float get() = paint.textSize
}

/**
 * Values follow the usual 100 to 900 font-weight scale.
 */
enum class Weight(val value: Int) { Regular(400), Medium(500), Semibold(600), Bold(700), Black(900) }

/** Glyphs in a 24-unit box; a [cutout] is punched out of the glyph at 60 % of its size. */
enum class Symbol(val path: String, val cutout: String? = null) {
    Sync(
        "M12,4V1L8,5l4,4V6c3.31,0 6,2.69 6,6 0,1.01 -0.25,1.97 -0.7,2.8l1.46,1.46C19.54,15.03 20,13.57 20,12" +
            "c0,-4.42 -3.58,-8 -8,-8zM12,18c-3.31,0 -6,-2.69 -6,-6 0,-1.01 0.25,-1.97 0.7,-2.8L5.24,7.74" +
            "C4.46,8.97 4,10.43 4,12c0,4.42 3.58,8 8,8v3l4,-4 -4,-4v3z",
    ),
    Refresh(
        "M17.65,6.35C16.2,4.9 14.21,4 12,4c-4.42,0 -7.99,3.58 -7.99,8s3.57,8 7.99,8c3.73,0 6.84,-2.55 7.73,-6" +
            "h-2.08c-0.82,2.33 -3.04,4 -5.65,4 -3.31,0 -6,-2.69 -6,-6s2.69,-6 6,-6c1.66,0 3.14,0.69 4.22,1.78" +
            "L13,11h7V4l-2.35,2.35z",
    ),
    History(
        "M13,3c-4.97,0 -9,4.03 -9,9L1,12l3.89,3.89 0.07,0.14L9,12L6,12c0,-3.87 3.13,-7 7,-7s7,3.13 7,7" +
            " -3.13,7 -7,7c-1.93,0 -3.68,-0.79 -4.94,-2.06l-1.42,1.42C8.27,19.99 10.51,21 13,21c4.97,0 9,-4.03 9,-9" +
            "s-4.03,-9 -9,-9zM12,8v5l4.28,2.54 0.72,-1.21 -3.5,-2.08L13.5,8L12,8z",
    ),
    /**
     * The only symbol with a cutout: the first path is filled and the second is punched out of it.
     */
    ReplayCircle(
        "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2z",
        "M12,5V1L7,6l5,5V7c3.31,0 6,2.69 6,6s-2.69,6 -6,6 -6,-2.69 -6,-6H4c0,4.42 3.58,8 8,8s8,-3.58 8,-8" +
            " -3.58,-8 -8,-8z",
    ),
}
