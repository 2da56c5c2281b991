/*
 * Draws the medium-size widget for the first entry item, choosing one of four layouts by provider.
 * Three of the layouts paint the provider surface and draw a header. They place content 8 units
 * below the height the header returns, split it into metric columns with a fixed gap, and centre
 * the content block vertically. Every bar and ring gets its fill from entry.progress rather than
 * the raw percentage. The Claude layout paints its own background and watermark, nests a session
 * ring inside a weekly ring and sets reset text in a column beside them.
 */
package org.galvivio.nowdex.widget

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider

/**
 * Only entry.first is drawn, and any provider not named in the branches falls through to the
 * generic metric layout.
 */
internal fun WidgetScope.medium(box: Box) {
    val item = entry.first
    when (item.provider) {
        Provider.Claude -> claudeMedium(box, item)
        Provider.MiniMax, Provider.MuseCode, Provider.WorkBuddy -> miniMaxMedium(box, item)
        Provider.Ollama, Provider.Cursor, Provider.Cline,
        Provider.Antigravity, Provider.Droid, Provider.CommandCode,
        Provider.OpenCodeGo ->
            ringMedium(box, item)
        else -> metricMedium(box, item)
    }
}

private fun WidgetScope.metricMedium(box: Box, item: WidgetItem) {
    val palette = surfacePalette(item.provider, dark)
    surface(palette = palette, item = item)
    val headerHeight = header(box, item, palette)
    // A credits count of zero or less counts as absent, so no footer strip is reserved or drawn.
    val resetsLeft = item.resetCredits?.takeIf { it > 0 }
    // Reserving this strip shrinks the metric area from the bottom, so the credits line cannot
    // overlap the bars.
    val creditsHeight = if (resetsLeft == null) 0f else 21.123f
    metricLayout(
        box = Box(box.left, box.top + headerHeight + 8f, box.right, box.bottom - creditsHeight),
        item = item,
        palette = palette,
    )
    if (resetsLeft != null) {
        // The footer text top sits 13.123 above the bottom edge, and adding the text ascent puts
        // the symbol on the same baseline.
        val top = box.bottom - 13.122999f
        val text = c.fit(
            "${string(R.string.widget_resets)} ${resetsLeft}x",
            c.paint(11f, Weight.Medium, palette.foreground),
            box.width - 20f,
        )
        c.symbol(Symbol.ReplayCircle, x = box.left, baseline = top + text.ascent, fontSize = 11f, color = palette.foreground)
        c.draw(text, box.left + c.symbolWidth(11f) + 6f, top)
    }
}

/**
 * With one metric it draws a wide value, title and reset on one baseline above a full-width bar.
 * With several it draws equal columns of title, value, bar, reset and an optional note.
 */
private fun WidgetScope.metricLayout(box: Box, item: WidgetItem, palette: WidgetPalette) {
    val metrics = item.metrics
    val labelColor = palette.foreground.secondary()
    val barColor = tint(item.provider, palette)
    if (metrics.size == 1) {
        val metric = metrics[0]
        val value = metricValue(metric, size = 28f, color = palette.foreground, width = box.width * 0.5f)
        // The block is the value, an 8 gap and the 8-tall bar, so a value 34 tall gives 50,
        // centred in the box.
        val blockHeight = value.height + 8f + 8f
        val top = box.top + (box.height - blockHeight) / 2f
        val baseline = top + value.ascent
        c.drawAtBaseline(value, box.left, baseline)
        val title = c.fit(metric.title, c.paint(10f, Weight.Semibold, labelColor, false), box.width * 0.3f)
        c.drawAtBaseline(title, box.left + value.width + 6f, baseline)
        resetLabel(
            box.right, baseline - 9.52f, metric.resetAt, 10f,
            Weight.Medium, labelColor,
            box.width - value.width - title.width - 20f,
            true,
        )
        val barTop = top + value.height + 8f
        capsuleBar(RectF(box.left, barTop, box.right, barTop + 8f), entry.progress(metric.usedPercent), barColor, palette.track)
        return
    }
    // This check must come before the column width, which divides by the metric count.
    if (metrics.isEmpty()) return
    // Gaps are 16, so a width of 300 with 3 metrics gives (300 - 32) / 3 ≈ 89.33 per column,
    // starting at offsets 0, 105.33 and 210.67.
    val columnWidth = (box.width - 16f * (metrics.size - 1)) / metrics.size
    // The height is fixed and grows by 13.544 if any metric has a note, so all columns share one
    // top even when only some have notes.
    val blockHeight = metrics.maxOf { 77.264f + if (it.note == null) 0f else 13.544f }
    val top = box.top + (box.height - blockHeight) / 2f
    for ((index, metric) in metrics.withIndex()) {
        val x = box.left + index * (columnWidth + 16f)
        var y = top
        val title = c.text(metric.title, c.paint(10f, Weight.Semibold, labelColor, false), x, y, columnWidth, 0.8f)
        y += title.height + 4f
        val value = metricValue(metric, size = 28f, color = palette.foreground, width = columnWidth)
        // Centring the value in a fixed 33.404 slot keeps bars aligned across columns whatever
        // each value's text height.
        c.draw(value, x, y + (33.404f - value.height) / 2f)
        y += 33.404f
        val barTop = y + 4f
        capsuleBar(RectF(x, barTop, x + columnWidth, barTop + 8f), entry.progress(metric.usedPercent), barColor, palette.track)
        // barTop + 12 leaves a 4 gap below the 8-tall bar before the reset line.
        y = barTop + 12f
        resetLabel(x, y, metric.resetAt, 10f, Weight.Medium, labelColor, columnWidth)
        y += 11.929999f
        val note = metric.note
        if (note != null) {
            c.text(note, c.paint(8f, Weight.Medium, palette.foreground, false), x, y + 4f, columnWidth, 0.7f)
        }
    }
}

private fun WidgetScope.miniMaxMedium(box: Box, item: WidgetItem) {
    val palette = surfacePalette(item.provider, dark)
    surface(palette = palette, item = item, accentWidth = 0.08f)
    val headerHeight = header(box, item, palette, showsServiceBadge = true)
    val metrics = item.metrics
    if (metrics.isEmpty()) return
    val contentTop = box.top + headerHeight + 8f
    val columnWidth = (box.width - 16f * (metrics.size - 1)) / metrics.size
    val visibleHeight = box.bottom - contentTop
    for ((index, metric) in metrics.withIndex()) {
        val x = box.left + index * (columnWidth + 16f)
        // Measure the metric without drawing, then draw it vertically centred.
        val height = miniMaxMetric(
            box = Box(x, contentTop, x + columnWidth, box.bottom),
            metric = metric,
            item = item,
            palette = palette,
            fontSize = 32f,
            compact = false,
            draw = false,
        )
        // This second pass shifts the top by half the spare height. If the measured height exceeds
        // visibleHeight, the top moves above contentTop.
        miniMaxMetric(
            box = Box(x, contentTop + (visibleHeight - height) / 2f, x + columnWidth, box.bottom),
            metric = metric,
            item = item,
            palette = palette,
            fontSize = 32f,
            compact = false,
        )
    }
}

/**
 * Each metric gets a column with a progress ring, its value centred inside and a title and reset
 * line beneath. All rings share one size.
 */
private fun WidgetScope.ringMedium(box: Box, item: WidgetItem) {
    val palette = surfacePalette(item.provider, dark)
    surface(palette = palette, item = item)
    val headerHeight = header(box, item, palette)
    val contentTop = box.top + headerHeight + 8f
    val metrics = item.metrics
    if (metrics.isEmpty()) return
    val area = Box(left = box.left, top = contentTop, right = box.right, bottom = box.bottom)
    val columnWidth = (area.width - 12f * (metrics.size - 1)) / metrics.size
    // The diameter is capped at 76, the column width and the area height minus 34 kept for the two
    // label lines, with a floor of 0. For example, a 100 column and 90 area give 56 with a stroke
    // of 4.76.
    val ringSize = max(0f, min(76f, min(columnWidth, area.height - 34f)))
    val stroke = ringSize * 0.085f
    // The block is the ring, a 6 gap, a 13.123 title line, a 2 gap and a 10.737 reset line,
    // centred in the area.
    val blockHeight = ringSize + 6f + 13.122999f + 2f + 10.7369995f
    val offset = area.top + (area.height - blockHeight) / 2f
    val accent = tint(item.provider, palette)
    for ((index, metric) in metrics.withIndex()) {
        val cx = area.left + index * (columnWidth + 12f) + columnWidth / 2f
        val cy = offset + ringSize / 2f
        c.ring(cx, cy, ringSize - stroke, stroke, entry.progress(metric.usedPercent), accent, palette.track)
        // The value font is 28% of the ring size and is fitted to 70% of its width.
        val value = metricValue(metric, ringSize * 0.28f, palette.foreground, ringSize * 0.7f, Weight.Semibold)
        c.draw(value, cx - value.width / 2f, cy - value.height / 2f)
        val labelTop = offset + ringSize + 6f
        val title = c.fit(metric.title, c.paint(11f, Weight.Semibold, palette.foreground, false), columnWidth, 0.75f)
        c.draw(title, cx - title.width / 2f, labelTop)
        // This text is only measured. Its width, plus the clock symbol and a 2 gap and capped at
        // the column, gives the start x that centres the reset label under the ring.
        val reset = c.fit(resetText(metric.resetAt), c.paint(9f, Weight.Medium, palette.secondary), columnWidth, 0.7f)
        val clock = c.symbolWidth(9f)
        val totalWidth = min(clock + 2f + reset.width, columnWidth)
        resetLabel(
            cx - totalWidth / 2f, labelTop + title.height + 2f, metric.resetAt,
            9f, Weight.Medium, palette.secondary, columnWidth,
        )
    }
}

private fun WidgetScope.claudeMedium(box: Box, item: WidgetItem) {
    val palette = WidgetPalette.anthropicMedium(dark)
    c.rect(0f, 0f, c.width, c.height, 0f, palette.background)
    val watermarkSize = 96f
    // The watermark extends 12 past the right edge and 18 past the bottom edge of the canvas.
    c.icon(
        item.provider.icon,
        x = c.width - watermarkSize + 12f,
        y = c.height - watermarkSize + 18f,
        width = watermarkSize,
        height = watermarkSize,
        tint = palette.foreground,
        alpha = 0.06f,
    )
    // The first metric drives the outer ring and reset text, the second drives the inner ring and
    // session row, and any further metrics are ignored.
    val weekly = item.metrics.firstOrNull()
    val session = item.metrics.getOrNull(1)
    val ringSize = 92f
    val ringStroke = 6f
    val gap = 24f
    // The text column starts right of the ring area: left + 92 + 16 + 24 = left + 132.
    val textX = box.left + ringSize + 16f + gap
    val textWidth = box.right - textX
    val resetLabelText = weekly?.let {
        c.fit(
            string(if (it.id == "weekly") R.string.widget_weekly_reset else R.string.widget_reset_at),
            c.paint(10f, Weight.Medium, palette.accent, false),
            textWidth,
        )
    }
    val resetValueText = weekly?.let { c.fit(resetText(it.resetAt), c.paint(13f, Weight.Medium, palette.foreground), textWidth, 0.75f) }
    val resetDetailText = weekly?.takeIf { it.id == "weekly" }?.note?.let {
        c.fit(it, c.paint(10f, Weight.Regular, palette.secondary, false), textWidth, 0.75f)
    }
    // Label and value are both null exactly when weekly is null, so the text height is 0 without a
    // first metric.
    val textHeight = if (resetLabelText == null || resetValueText == null) {
        0f
    } else {
        resetLabelText.height + 4f + resetValueText.height + (resetDetailText?.let { it.height + 6f } ?: 0f) + 0f
    }
    // With a 13 label, a 17 value and no detail, textHeight is 34. A session adds 8 + 30.246 and
    // the 18 follows, giving 90.246, so the block stays at 119.123.
    val contentHeight = (if (session == null) {
        textHeight
    } else {
        textHeight + ((if (textHeight > 0f) 8f else 0f) + 30.245998f)
    }) + 18f
    // The minimum of 119.123 keeps the ring stack's full height, and the text is centred inside
    // the block.
    val blockHeight = max(119.123f, contentHeight)
    val top = box.top + (box.height - blockHeight) / 2f
    weekly?.let { metric ->
        val ringTop = top + (blockHeight - 119.123f) / 2f
        c.ring(box.left + 54f, ringTop + 50f, ringSize, ringStroke, entry.progress(metric.usedPercent), palette.accent, palette.track)
        session?.let { nested ->
            c.ring(box.left + 54f, ringTop + 50f, 68f, 5f, entry.progress(nested.usedPercent), palette.sessionAccent, palette.track)
        }
        // A nested session ring shrinks the value to 22 and a width of 48 so it fits inside the 68
        // inner ring.
        val value = metricValue(
            metric = metric,
            size = if (session == null) 28f else 22f,
            color = palette.foreground,
            width = if (session == null) 68f else 48f,
            weight = Weight.Semibold,
        )
        c.draw(value, box.left + 54f - value.width / 2f, ringTop + 50f - value.height / 2f)
        val subtitle = c.fit(metric.title, c.paint(11f, Weight.Medium, palette.secondary, false), ringSize + 16f)
        c.draw(subtitle, box.left + 54f - subtitle.width / 2f, ringTop + 100f + 6f)
    }
    var y = top + (blockHeight - contentHeight) / 2f
    if (resetLabelText != null && resetValueText != null) {
        c.draw(resetLabelText, textX, y)
        y += resetLabelText.height + 4f
        c.draw(resetValueText, textX, y)
        y += resetValueText.height
        resetDetailText?.let {
            // The detail sits 6 below the value, matching the 6 counted in textHeight.
            c.draw(it, textX, y + 4f + 2f)
            y += it.height + 6f
        }
        // This 8 gap before the session row matches the 8 added to contentHeight when textHeight
        // is positive.
        y += 8f
    }
    session?.let { nested ->
        val title = c.fit(nested.title, c.paint(12f, Weight.Medium, palette.sessionAccent, false), textWidth * 0.6f)
        val value = metricValue(nested, size = 12f, color = palette.sessionAccent, width = textWidth - title.width - 6f, weight = Weight.Semibold)
        c.draw(title, textX, y)
        // The value shares the title's baseline and is fitted to the width left after the title
        // and a 6 gap.
        c.drawAtBaseline(value, textX + title.width + 6f, y + title.ascent)
        y += 17f + 1.316f
        resetLabel(textX, y, nested.resetAt, 10f, Weight.Regular, palette.secondary, textWidth)
    }
    // The updated text sits at the bottom-right within 40% of the box width, with the refresh
    // symbol 4 to its left on the same baseline.
    val updated = c.fit(updatedText(item), c.paint(9f, Weight.Regular, palette.secondary), box.width * 0.4f, 0.75f)
    c.draw(updated, box.right - updated.width, box.bottom - updated.height)
    c.symbol(
        Symbol.Refresh,
        x = box.right - updated.width - 4f - c.symbolWidth(9f),
        baseline = box.bottom - updated.height + updated.ascent,
        fontSize = 9f,
        color = palette.secondary,
    )
}
