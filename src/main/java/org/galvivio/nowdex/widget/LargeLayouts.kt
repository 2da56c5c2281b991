/*
 * Draws the large widget for the entry's first item, in one of two layouts chosen by provider.
 * Codex and Claude split the height into equal slots, one per metric. Every other provider gets
 * one prominent metric and as many compact rows below it as the height allows. Both layouts paint
 * the surface and header first, then lay content out downward with hard-coded text and gap
 * heights. An optional reset-credits row goes at the bottom, so resizing any text means updating
 * the matching constants.
 */
package org.galvivio.nowdex.widget

import android.graphics.RectF
import android.text.TextPaint
import kotlin.math.max
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider

/**
 * Only the entry's first item is drawn, whatever else the entry holds.
 */
internal fun WidgetScope.large(box: Box) {
    val primary = entry.first
    when (primary.provider) {
        Provider.Codex, Provider.Claude -> equalWindowLarge(box, primary)
        else -> windowLarge(box, primary)
    }
}

/** Equal-height rows, one per metric, beneath the header. */
private fun WidgetScope.equalWindowLarge(box: Box, item: WidgetItem) {
    val palette = item.provider.surfacePalette(dark)
    surface(palette, item)
    val detail = secondary(palette.foreground)
    val tint = item.provider.tint(palette)

    var y = box.top + header(box, item, palette) + 14f
    // 41.623 reserves 14 + 0.5 + 14 for the divider and its gaps, plus 13.123 for the credits text
    // line, matching the offsets used at the bottom.
    val creditsHeight = item.resetCredits?.let { 41.623f } ?: 0f
    // Each gap after the first metric is 14 + 0.5 + 14. The clamp keeps an empty list from giving
    // a negative gap of -28.5.
    val gapBetween = 28.5f * (item.metrics.size - 1).coerceAtLeast(0)
    // For example, 300 units below the header, no credits and 3 metrics give (300 - 57) / 3 = 81
    // per slot.
    val slotHeight = if (item.metrics.isEmpty()) 0f else (box.bottom - y - creditsHeight - gapBetween) / item.metrics.size

    item.metrics.forEachIndexed { index, metric ->
        if (index > 0) {
            c.divider(box.left, box.right, y + 14f - 0.5f, separator(palette))
            y += 28.5f
        }
        val percent = metricValue(metric, 44f, palette.foreground, box.width * 0.6f)
        // The block is the value, a 6 gap, an 18 bar, an 8 gap and an 11.93 reset line. It is
        // centred in the slot and overflows above the slot when the slot is smaller.
        val contentHeight = percent.height + 6f + 18f + 8f + 11.929999f
        val contentTop = y + (slotHeight - contentHeight) / 2f
        // A note takes the label's place; otherwise the window title, which the weekly window omits.
        val label = metric.note?.let { note ->
            c.fit(note, c.paint(11f, Weight.Medium, tint, false), box.width - percent.width - 8f, 0.8f)
        } ?: if (metric.id != "weekly") {
            c.fit(metric.title, c.paint(14f, Weight.Semibold, palette.foreground, false), box.width - percent.width - 8f, 0.8f)
        } else {
            null
        }
        if (label != null) {
            // The label's bottom edge lines up with the value's bottom edge.
            c.draw(label, box.left, contentTop + percent.height - label.height)
        }
        c.draw(percent, box.right - percent.width, contentTop)
        val barTop = contentTop + (percent.height + 6f)
        capsuleBar(RectF(box.left, barTop, box.right, barTop + 18f), entry.progress(metric.usedPercent), tint, palette.track)
        resetLabel(box.left, barTop + 26f, metric.resetAt, 10f, Weight.Medium, detail, box.width, gap = 4f)
        y += slotHeight
    }
    item.resetCredits?.let { credits ->
        c.divider(box.left, box.right, box.bottom - 13.122999f - 14f - 0.5f, separator(palette))
        resetCreditsRow(box, box.bottom - 13.122999f, credits, palette)
    }
}

/** The first metric leads; as many further metrics as fit follow as compact rows. */
private fun WidgetScope.windowLarge(box: Box, item: WidgetItem) {
    val palette = item.provider.surfacePalette(dark)
    surface(palette, item, tinted = false)
    val detail = secondary(palette.foreground)
    val tint = item.provider.tint(palette)

    val top = box.top + header(box, item, palette) + 14f
    // Without metrics, only the surface and header are drawn.
    val hero = item.metrics.firstOrNull() ?: return
    val creditsHeight = item.resetCredits?.let { 41.623f } ?: 0f
    // 135.668 is kept for the hero and each compact row costs 91.869. For example, 400 units free
    // with no credits gives (400 - 135.668) / 91.869 = 2.88, so 2 rows and 3 visible metrics.
    val secondaryRows = ((box.bottom - top - creditsHeight - 135.66798f) / 91.869f).toInt().coerceAtLeast(0)
    val visible = item.metrics.take(secondaryRows + 1)
    val remainingHeight = creditsHeight + (visible.size - 1) * 91.869f
    // The hero gets all the height the visible compact rows and credits leave, so it grows when
    // rows are dropped.
    val availableHeight = box.bottom - top - remainingHeight

    val percent = metricValue(hero, 44f, palette.foreground, box.width * 0.6f)
    val note = hero.note?.let { c.fit(it, c.paint(11f, Weight.Medium, tint, false), box.width, 0.8f) }
    val contentHeight = percent.height + 8f + 18f + 8f + 29.245998f + 8f + 11.929999f + if (note != null) 8f + note.height else 0f
    val contentTop = top + (availableHeight - contentHeight) / 2f
    // Label and value share a baseline, so their different text sizes still line up.
    val baseline = contentTop + percent.ascent
    val windowLabel = c.fit(hero.title, c.paint(14f, Weight.Semibold, palette.foreground, false), box.width - percent.width - 8f, 0.8f)
    c.drawAtBaseline(windowLabel, box.left, baseline)
    c.drawAtBaseline(percent, box.right - percent.width, baseline)

    val barTop = contentTop + (percent.height + 8f)
    capsuleBar(RectF(box.left, barTop, box.right, barTop + 18f), entry.progress(hero.usedPercent), tint, palette.track)
    breakdown(box, barTop + 26f, hero, palette)
    // 37.246 skips the two breakdown lines: 13.123 + 3 + 13.123, plus an 8 gap.
    resetLabel(box.left, barTop + 26f + 37.246f, hero.resetAt, 10f, Weight.Medium, detail, box.width)
    if (note != null) c.draw(note, box.left, barTop + 26f + 37.246f + 11.929999f + 8f)

    var rowTop = top + availableHeight
    for (row in visible.drop(1)) {
        c.divider(box.left, box.right, rowTop + 14f, separator(palette))
        val rowContentTop = rowTop + 28.5f
        val value = metricValue(row, 23f, palette.foreground, box.width * 0.5f)
        val label = c.fit(row.title, c.paint(12f, Weight.Semibold, palette.foreground, false), box.width - value.width - 4f, 0.8f)
        val rowHeight = max(label.height, value.height)
        c.draw(label, box.left, rowContentTop + (rowHeight - label.height) / 2f)
        c.draw(value, box.right - value.width, rowContentTop + (rowHeight - value.height) / 2f)
        val secondaryTop = rowContentTop + rowHeight + 7f
        capsuleBar(RectF(box.left, secondaryTop, box.right, secondaryTop + 10f), entry.progress(row.usedPercent), tint, palette.track)
        resetLabel(box.left, secondaryTop + 17f, row.resetAt, 10f, Weight.Medium, detail, box.width)
        // Each row advances 28.5 + rowHeight + 35.93, where 35.93 is 7 + 10 bar + 7 + 11.93 reset
        // line.
        rowTop = rowContentTop + (35.93f + rowHeight)
    }

    item.resetCredits?.let { credits ->
        c.divider(box.left, box.right, rowTop + 14f, separator(palette))
        // The text starts 28.5 below rowTop, the same as the 41.623 reserved for credits.
        resetCreditsRow(box, rowTop + 14f + 0.5f + 14f, credits, palette)
    }
}

/** Used and remaining percentages side by side beneath the bar. */
private fun WidgetScope.breakdown(box: Box, top: Float, metric: WidgetMetric, palette: WidgetPalette) {
    val caption: TextPaint = c.paint(11f, Weight.Regular, secondary(palette.foreground), false)
    val amount: TextPaint = c.paint(11f, Weight.Semibold, palette.foreground)
    val used = metric.usedPercent
    c.text(string(R.string.widget_used), caption, box.left, top)
    // The second line sits one 13.123 text line plus 3 below the captions.
    val second = 13.122999f + top + 3f
    c.text(used?.let { WidgetText.percent(context, it) } ?: "—", amount, box.left, second)
    val label = c.fit(string(R.string.widget_remaining), caption)
    // Remaining is clamped at zero, so 120% used shows 0%. A missing value shows a dash in both
    // columns.
    val value = c.fit(used?.let { WidgetText.percent(context, max(0.0, 100.0 - it)) } ?: "—", amount)
    // The right column starts where its wider text ends flush with the box's right edge.
    val columnRight = box.right - max(label.width, value.width)
    c.draw(label, columnRight, top)
    c.draw(value, columnRight, second)
}

/** Reset credit count, e.g. "3x", beneath the windows. */
private fun WidgetScope.resetCreditsRow(box: Box, y: Float, count: Int, palette: WidgetPalette) {
    val regular = c.paint(11f, Weight.Medium, palette.foreground)
    val label = c.fit(string(R.string.widget_resets), regular)
    val value = c.fit("${count}x", regular)
    // The symbol's return value is the horizontal advance before the label, plus 6.
    val glyph = c.symbol(Symbol.ReplayCircle, box.left, y + label.ascent, 11f, palette.foreground)
    c.draw(label, box.left + glyph + 6f, y)
    c.draw(value, box.right - value.width, y)
}
