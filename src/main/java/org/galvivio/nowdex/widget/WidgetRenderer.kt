/*
 * Draws a widget entry into an ARGB bitmap. It sizes the bitmap in pixels, scales the canvas so
 * drawing uses dp, and clips it to a rounded rectangle. A layout family is then chosen from the dp
 * size. A null entry is replaced with an empty one, so the WidgetScope always has an entry. No
 * items shows the missing state, several use a multi layout per family, and one item is drawn as a
 * wallet when it is a balance, otherwise with the family layout.
 */
package org.galvivio.nowdex.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import org.galvivio.nowdex.data.UsageDisplay

/**
 * Draws the widget to a bitmap.
 *
 * All coordinates are dp in an unscaled canvas; a single `canvas.scale(density)` maps them
 * to device pixels.
 */
object WidgetRenderer {
    /** Picks the layout family from the widget size in dp. */
    fun family(widthDp: Float, heightDp: Float): WidgetFamily = when {
        // Width is tested first, so 260×400 is Large, 260×200 is Medium, and 240×400 is Small
        // despite its height.
        widthDp >= 250f && heightDp >= 300f -> WidgetFamily.Large
        widthDp >= 250f -> WidgetFamily.Medium
        else -> WidgetFamily.Small
    }

    fun render(
        context: Context,
        entry: WidgetEntry?,
        dark: Boolean,
        widthDp: Float,
        heightDp: Float,
        density: Float,
        cornerRadiusDp: Float,
    ): Bitmap {
        // coerceAtLeast(1) keeps sizes positive; for example, 0.3 dp at density 2 truncates to 0
        // pixels and becomes 1.
        val bitmap = Bitmap.createBitmap(
            (widthDp * density).toInt().coerceAtLeast(1),
            (heightDp * density).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // Scaling before clipPath lets the clip rectangle and all later drawing use dp values.
        canvas.scale(density, density)
        canvas.clipPath(
            Path().apply {
                addRoundRect(
                    RectF(0f, 0f, widthDp, heightDp),
                    cornerRadiusDp, cornerRadiusDp,
                    Path.Direction.CW,
                )
            },
        )

        val family = family(widthDp, heightDp)
        val scope = WidgetScope(
            WidgetCanvas(
                context,
                canvas,
                widthDp, heightDp,
            ),
            entry ?: WidgetEntry(emptyList(), UsageDisplay.Left, dark, 0L),
        )
        // Small layouts are inset 12 dp on each side and the others 16 dp.
        val content = Box(0f, 0f, widthDp, heightDp)
            .inset(if (family == WidgetFamily.Small) 12f else 16f)

        if (entry == null || entry.items.isEmpty()) {
            scope.missing(content)
        } else if (entry.items.size > 1) {
            when (family) {
                WidgetFamily.Small -> scope.multiSmall(content)
                WidgetFamily.Medium -> scope.multiMedium(content)
                WidgetFamily.Large -> scope.multiLarge(content)
            }
        } else {
            val balance = entry.first.isBalance
            if (balance) {
                // A balance item skips the family switch and receives the family rather than the
                // inset content box.
                scope.wallet(family)
            } else {
                when (family) {
                    WidgetFamily.Small -> scope.small(content)
                    WidgetFamily.Medium -> scope.medium(content)
                    WidgetFamily.Large -> scope.large(content)
                }
            }
        }
        return bitmap
    }
}
