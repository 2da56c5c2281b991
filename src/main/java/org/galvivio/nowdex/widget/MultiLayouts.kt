package org.galvivio.nowdex.widget

import android.graphics.RectF
import kotlin.math.max
import org.galvivio.nowdex.R

/** Several accounts: one row each, as many as fit. */
fun WidgetScope.multiSmall(box: Box) = multi(box, compact = true, showsReset = false)

fun WidgetScope.multiMedium(box: Box) = multi(box, compact = false, showsReset = false)

fun WidgetScope.multiLarge(box: Box) = multi(box, compact = false, showsReset = true)

private fun WidgetScope.multi(box: Box, compact: Boolean, showsReset: Boolean) {
    val palette = WidgetPalette.small(dark)
    c.rect(0f, 0f, c.width, c.height, 0f, palette.background)
    val gap = if (compact) 8f else 12f
    val rowHeight = (if (compact) 16f else 21f) + 5f + (if (compact) 4f else 6f) + (if (showsReset) 17f else 0f)
    val count = ((box.height + gap) / (rowHeight + gap)).toInt().coerceIn(1, entry.items.size)
    // Rows share the height evenly, so a few rows spread out rather than bunch at the top.
    val pitch = (box.height + gap) / count
    entry.items.take(count).forEachIndexed { index, item ->
        val top = box.top + index * pitch
        if (index > 0) c.divider(box.left, box.right, top - gap / 2f, separator(palette))
        val slot = pitch - gap
        multiRow(Box(box.left, top + (slot - rowHeight) / 2f, box.right, top + (slot + rowHeight) / 2f), item, palette, compact, showsReset)
    }
}

/** Mark, name and first metric with its bar; a balance shows its amount, an empty account says so. */
private fun WidgetScope.multiRow(box: Box, item: WidgetItem, palette: WidgetPalette, compact: Boolean, showsReset: Boolean) {
    val tint = tint(item.provider, palette)
    val mark = if (compact) 14f else 18f
    val metric = item.metrics.firstOrNull()
    val amount = item.headline?.amount ?: item.figures.firstOrNull()?.amount
    val value = when {
        metric != null -> metricValue(metric, if (compact) 13f else 17f, palette.foreground, box.width * 0.4f)
        amount != null -> c.fit(amount, c.paint(if (compact) 12f else 15f, Weight.Bold, palette.foreground), box.width * 0.5f, 0.6f)
        else -> c.fit(string(R.string.widget_unavailable), c.paint(10f, Weight.Medium, palette.secondary, false), box.width * 0.5f, 0.7f)
    }
    val name = c.fit(
        item.name, c.paint(if (compact) 11f else 13f, Weight.Semibold, palette.foreground, false),
        box.width - mark - 6f - value.width - 6f, 0.8f,
    )
    val line = max(mark, max(name.height, value.height))
    c.icon(item.provider.icon, box.left, box.top + (line - mark) / 2f, mark, mark, tint)
    val baseline = box.top + line - (value.height - value.ascent)
    c.drawAtBaseline(name, box.left + mark + 6f, baseline)
    c.drawAtBaseline(value, box.right - value.width, baseline)
    val below = box.top + line + 5f
    if (metric != null) {
        progressBar(RectF(box.left, below, box.right, below + if (compact) 4f else 6f), entry.progress(metric.usedPercent), tint, palette.track)
        if (showsReset) resetLabel(box.left, below + 6f + 6f, metric.resetAt, 9f, Weight.Medium, palette.secondary, box.width)
    } else if (amount != null) {
        c.text(item.headline?.title ?: string(R.string.widget_balance), c.paint(9f, Weight.Medium, palette.secondary, false), box.left, below, box.width, 0.7f)
    }
}
