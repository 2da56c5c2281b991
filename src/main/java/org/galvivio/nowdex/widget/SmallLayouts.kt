/*
 * Draws the small widget for the first entry. small picks a layout from the provider and the
 * number of metrics, then hands the box to one of three painters. compactSurface uses a provider
 * surface and measures each metric with a dry run (draw = false) to decide how many fit. It then
 * draws those metrics in equal, vertically centred tiles. classicSingle and twoMetric paint their
 * own background and watermark: classicSingle centres a fixed-height block for one metric, and
 * twoMetric splits the space under a header into two bar sections. All of them read shared scope
 * state such as entry, c and dark.
 */
package org.galvivio.nowdex.widget

import android.graphics.RectF
import android.text.TextPaint
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider

/**
 * Only entry.first is drawn. With exactly one metric, Codex, Kimi, Claude and GLM use
 * classicSingle; with several, Codex, Kimi and Claude go to compactSurface and GLM goes to
 * twoMetric. Grok always uses classicSingle. With no metrics, Claude and GLM still use
 * classicSingle but Codex and Kimi fall to compactSurface.
 */
fun WidgetScope.small(box: Box) {
    val item = entry.first
    when (item.provider) {
        Provider.Codex, Provider.Kimi -> if (item.metrics.size == 1) {
            classicSingle(box, item, WidgetPalette.small(dark), tint(item.provider, WidgetPalette.small(dark)))
        } else compactSurface(box, item, 28f, true, 0.04f)
        Provider.Claude -> if (item.metrics.size > 1) {
            compactSurface(box, item, 28f, true, 0.04f)
        } else {
            classicSingle(box, item, WidgetPalette.anthropicSmall(dark), WidgetPalette.ANTHROPIC_PRIMARY)
        }
        Provider.Grok -> classicSingle(box, item, WidgetPalette.grokSmall(dark), WidgetPalette.GROK_TINT)
        Provider.GLM ->
            if (item.metrics.size < 2)
                classicSingle(box, item, WidgetPalette.small(dark), tint(item.provider, WidgetPalette.small(dark)))
            else
                twoMetric(box, item, WidgetPalette.small(dark), tint(item.provider, WidgetPalette.small(dark)))
        // MiniMax and MuseCode stay on the compact surface even with one metric, drawing that
        // single metric at 44 instead of 28 and with compact off.
        Provider.MiniMax, Provider.MuseCode ->
            compactSurface(box, item, 44f.takeIf { item.metrics.size == 1 } ?: 28f, item.metrics.size > 1, 0.04f)
        else -> compactSurface(box, item, 28f, true, 0.04f)
    }
}

/**
 * Shows as many metrics as fit at their natural height below the header, then splits all the
 * remaining height evenly among them.
 */
fun WidgetScope.compactSurface(
    box: Box,
    item: WidgetItem,
    fontSize: Float,
    compact: Boolean,
    watermarkOpacity: Float
) {
    val palette = surfacePalette(item.provider, dark)
    surface(palette, item, watermarkOpacity)
    var y = header(box, item, palette, true, true)
    // Running top edge of each metric when measured one after another.
    val positions = buildList {
        var cursor = box.top + y
        add(cursor)
        item.metrics.forEach { metric ->
            cursor += 6f + miniMaxMetric(box, metric, item, palette, fontSize, compact, draw = false)
            add(cursor)
        }
    }
    // Each later entry in positions is the bottom of one metric stacked at natural height, so this
    // counts metrics ending inside the box, keeping at least one. Example: header ends at 40 in a
    // box from 0 to 150, metrics 50 high: cursors 40, 96, 152, so visible = 1.
    val visible = positions.drop(1).count { it <= box.bottom }.coerceAtLeast(1)
    val metrics = item.metrics.take(visible)
    // Reached only when the item has no metrics, since visible is never below one.
    if (metrics.isEmpty()) return
    val gap = 6f
    // A 6 gap sits above every tile, so the tiles fill the box exactly. Example: height 150, y =
    // 40, two tiles: (150 - 40 - 12) / 2 = 49 each.
    val tileHeight = (box.height - y - gap * metrics.size) / metrics.size
    var top = box.top + y + gap
    metrics.forEach { metric ->
        val tile = Box(box.left, top, box.right, top + tileHeight)
        // The measuring pass gives the metric's natural height, and the drawing pass is shifted
        // down by half the spare space to centre it in its tile.
        val used = miniMaxMetric(tile, metric, item, palette, fontSize, compact, draw = false)
        miniMaxMetric(
            Box(tile.left, tile.top + (tileHeight - used) / 2f, tile.right, tile.bottom),
            metric,
            item,
            palette,
            fontSize,
            compact
        )
        top += tileHeight + gap
    }
}

/**
 * Measures the whole block first, then draws it from a centred top, advancing one shared cursor.
 */
fun WidgetScope.classicSingle(box: Box, item: WidgetItem, palette: WidgetPalette, tint: Int) {
    c.rect(0f, 0f, c.width, c.height, 0f, palette.background)
    smallWatermark(box, item, palette.secondary)
    val metric = item.metrics.firstOrNull()
    val used = metric?.usedPercent ?: 0.0
    val includeCredits = item.resetCredits != null
    val footnote = c.paint(9f, Weight.Bold, palette.secondary)
    val updated = c.fit(updatedText(item), footnote, box.width - c.symbolWidth(9f) - 3f, 0.7f)
    val title = c.fit(metric?.title ?: string(R.string.widget_weekly), c.paint(13f, Weight.Bold, palette.foreground, false), box.width * 0.55f)
    val value = c.fit(WidgetText.percent(context, entry.percent(used)), c.paint(23f, Weight.Black, palette.accent))
    val label = c.paint(9f, Weight.Medium, palette.secondary, false)
    val strong = c.paint(11f, Weight.Bold, palette.foreground)
    val statLabel = c.paint(10.5f, Weight.Semibold, palette.foreground, false)
    // Fixed heights below the bar, matching the later cursor steps: 7 under the bar, 24.86 + 8 for
    // the used/remaining pair, 0.5 + 8 for the divider, and 12.5265 for the reset row. When
    // credits exist, 17.5265 is added: a 5 gap plus another row.
    val stats = 7f + 24.859999f + 8f + 0.5f + 8f + 12.5265f + if (includeCredits) 17.5265f else 0f
    val total = updated.height + 2f + maxOf(title.height, value.height) + 9f + 7f + stats
    // Centred vertically, but pinned to box.top when the block is taller than the box. It is a
    // FloatRef so classicSingleRow can advance the same cursor.
    val y = Ref.FloatRef().apply { element = box.top + max(0f, (box.height - total) / 2f) }
    val syncWidth = c.symbol(Symbol.Sync, box.left, y.element + updated.ascent, 9f, palette.secondary)
    c.draw(updated, box.left + syncWidth + 3f, y.element)
    y.element += updated.height + 2f
    // One baseline for title and value, placing the bottom of value at the bottom of the taller of
    // the two.
    val baseline = y.element + maxOf(title.height, value.height) - (value.height - value.ascent)
    c.drawAtBaseline(title, box.left, baseline)
    c.drawAtBaseline(value, box.right - value.width, baseline)
    y.element += maxOf(title.height, value.height) + 9f
    progressBar(RectF(box.left, y.element, box.right, y.element + 7f), entry.progress(used), tint, palette.track, false)
    // 7 for the bar plus the 7 counted at the start of stats.
    y.element += 14f
    val lead = c.fit(string(R.string.widget_used), label)
    val more = c.fit(string(R.string.widget_remaining), label)
    val leadValue = c.fit(WidgetText.percent(context, used), strong)
    // Clamped at zero so usage above 100 shows 0 remaining, not a negative value.
    val moreValue = c.fit(WidgetText.percent(context, max(0.0, 100.0 - used)), strong)
    c.draw(lead, box.left, y.element)
    c.draw(leadValue, box.left, y.element + lead.height + 1f)
    c.draw(more, box.right - more.width, y.element)
    c.draw(moreValue, box.right - moreValue.width, y.element + more.height + 1f)
    y.element += 32.86f
    c.rect(box.left, y.element, box.right, y.element + 0.5f, 0f, withAlpha(palette.secondary, 0.35))
    y.element += 8.5f
    // Drawn even without a metric, in which case resetText gets null.
    classicSingleRow(statLabel, box, y, palette, 12.5265f, Symbol.History, string(R.string.widget_reset_at), resetText(metric?.resetAt), palette.secondary)
    item.resetCredits?.let { credits ->
        classicSingleRow(statLabel, box, y, palette, 12.5265f, Symbol.ReplayCircle, string(R.string.widget_resets), "${credits}x", palette.foreground)
    }
}

/**
 * Symbol and label go on the left and the value is right-aligned. The value is fitted into the
 * width left after the label, then the shared cursor advances by rowHeight plus a 5 gap.
 */
private fun WidgetScope.classicSingleRow(
    paint: TextPaint,
    box: Box,
    y: Ref.FloatRef,
    palette: WidgetPalette,
    rowHeight: Float,
    symbol: Symbol,
    label: String,
    value: String,
    valueColor: Int
) {
    val textMidpoint = c.symbolWidth(10.5f) + 4f
    val left = c.fit(label, paint)
    val right = c.fit(value, c.paint(10.5f, Weight.Semibold, valueColor), box.width - textMidpoint - left.width - 4f, 0.72f)
    c.symbol(symbol, box.left, y.element + left.ascent, 10.5f, palette.foreground)
    c.draw(left, box.left + textMidpoint, y.element)
    c.draw(right, box.right - right.width, y.element)
    y.element += rowHeight + 5f
}

/**
 * A header row holds the provider icon on the left and the updated text on the right. Below it, at
 * most the first two metrics get equal sections; with one metric the lower section stays empty.
 */
fun WidgetScope.twoMetric(box: Box, item: WidgetItem, palette: WidgetPalette, tint: Int) {
    c.rect(0f, 0f, c.width, c.height, 0f, palette.background)
    smallWatermark(box, item, palette.secondary)
    val heading = c.paint(9f, Weight.Medium, palette.secondary)
    // The width left for the text after the 16 icon, 6 and 4 of spacing, the refresh symbol and
    // its 3 gap.
    val updated = c.fit(updatedText(item), heading, box.width - 16f - 6f - 4f - c.symbolWidth(9f) - 3f, 0.75f)
    val row = max(16f, updated.height)
    c.icon(item.provider.icon, box.left, box.top + (row - 16f) / 2f, 16f, 16f, palette.accent)
    val headingY = box.top + (row - updated.height) / 2f
    c.draw(updated, box.right - updated.width, headingY)
    c.symbol(Symbol.Refresh, box.right - updated.width - 3f - c.symbolWidth(9f), headingY + updated.ascent, 9f, palette.secondary)
    val top = box.top + row + 10f
    val gap = 8f
    // Example: box from 20 to 160 with a 16 header row gives top = 46 and segment = (160 - 46 - 8)
    // / 2 = 53.
    val segment = (box.bottom - top - gap) / 2f
    item.metrics.take(2).forEachIndexed { index, metric ->
        val y = top + index * (segment + gap)
        barMetric(Box(box.left, y, box.right, y + segment), metric, palette, tint)
    }
}

private fun WidgetScope.barMetric(box: Box, metric: WidgetMetric, palette: WidgetPalette, tint: Int) {
    val title = c.fit(metric.title, c.paint(9f, Weight.Semibold, palette.accent, false), box.width * 0.6f)
    val value = c.fit(percentText(metric.usedPercent), c.paint(11f, Weight.Semibold, palette.foreground))
    val row = max(title.height, value.height)
    val baseline = box.top + row - (value.height - value.ascent)
    c.drawAtBaseline(title, box.left, baseline)
    c.drawAtBaseline(value, box.right - value.width, baseline)
    // The bar takes half the height left after the title row, its 2 offset and 16.737 kept for the
    // reset label, held between 8 and 36. Example: a 53 section with a 14 row gives (53 - 14 - 2 -
    // 16.737) / 2 ≈ 10.1.
    val line = ((box.height - row - 2f - 16.737f) / 2f).coerceIn(8f, 36f)
    progressBar(RectF(box.left, box.top + row + 2f, box.right, box.top + row + 2f + line), entry.progress(metric.usedPercent), tint)
    // Right-aligned at the section's right edge, 10.737 above its bottom, inside the space the bar
    // calculation left free.
    resetLabel(box.right, box.bottom - 10.7369995f, metric.resetAt, 9f, Weight.Medium, palette.secondary, box.width, true, 3f)
}
