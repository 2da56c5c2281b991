/*
 * Draws the token-usage charts on Compose Canvas: a horizontally scrolling day heatmap, a stacked
 * daily bar chart with an optional average line and tooltip, a weekday bar chart and a small
 * static bar sample. Each chart takes already prepared data (heatmap cells, a usage series,
 * weekday habits) and maps the values to pixels itself. In the bar chart, the selected bar index
 * and the measured canvas width live in remembered MutableState that the gesture handlers write.
 * The canvas, the axis and ChartTooltip read those states, so a selection dims the other bars,
 * draws a cursor line and places the tooltip. The bar chart's vertical scale comes from niceTicks,
 * whose last tick becomes the top of the plot.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.tokens.TokensHabits
import org.galvivio.nowdex.data.tokens.TokensHeatmap
import org.galvivio.nowdex.data.tokens.TokensUsageSeries
import org.galvivio.nowdex.ui.theme.spacing

/**
 * One pitch drives cell layout, tap hit-testing and month-label offsets alike, so changing it
 * keeps all three aligned.
 */
private val CellPitch = 16.dp
/**
 * Used as top padding for both the weekday label column and the canvas, so the label rows line up
 * with the cell rows.
 */
private val MonthLabelHeight = 18.dp
private val WeekdayLabelWidth = 22.dp

/** One square per day: weeks as columns, weekdays as rows. */
@Composable
fun TokensHeatmapChart(
    heatmap: TokensHeatmap,
    selected: String,
    format: TokensFormat,
    onSelect: (String) -> Unit,
) {
    val scroll = rememberScrollState()
    // Start scrolled to the newest weeks at the end.
    LaunchedEffect(heatmap.weekCount) { scroll.scrollTo(scroll.maxValue) }
    val haptics = LocalHapticFeedback.current
    // Five heat colours indexed by cell.intensity, so intensity must lie in 0..4 or the lookup
    // below goes out of bounds.
    val levels = (0..4).map { TokensInk.heat(it) }
    val ring = MaterialTheme.colorScheme.onSurface
    // Keys each cell by weekIndex * 7 + weekday (week 3, weekday 2 gives 23); with weekday in 0..6
    // the keys are unique, and associateBy keeps the last cell for any duplicate key. The map is
    // remembered per heatmap, so taps do not rebuild it.
    val byCell = remember(heatmap) { heatmap.cells.associateBy { it.weekIndex * 7 + it.weekday } }
    val density = LocalDensity.current

    Row {
        // Weekday labels on every other row.
        Column(Modifier.widthIn(min = WeekdayLabelWidth).padding(top = MonthLabelHeight, end = 4.dp)) {
            // Always lays out seven CellPitch-high boxes, even when a row has no label, so the
            // column keeps the same height as the canvas.
            for (weekday in 0..6) {
                Box(Modifier.height(CellPitch), contentAlignment = Alignment.Center) {
                    // Labels rows 0, 2 and 4 only; row r shows weekdayShort[r + 1], so with index
                    // 0 as Sunday (as the weekday chart assumes) the rows read Monday, Wednesday,
                    // Friday, cut to two characters.
                    if (weekday % 2 == 0 && weekday < 6) {
                        Text(
                            text = format.weekdayShort[(weekday + 1) % 7].take(2),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The month strip and the canvas are stacked in one Box, not a Column, which is why the
        // canvas is padded down by MonthLabelHeight to sit under the labels.
        Box(Modifier.horizontalScroll(scroll)) {
            Box(Modifier.height(MonthLabelHeight)) {
                // Each month label shifts right by its week column; weekIndex 5 at 16dp lands 80dp
                // in. The dp-to-px conversion happens inside the offset lambda.
                heatmap.monthLabels.forEach { marker ->
                    Text(
                        text = format.month(marker.month),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        modifier = Modifier.offset {
                            IntOffset(
                                x = with(density) { (CellPitch * marker.weekIndex).roundToPx() },
                                y = 0,
                            )
                        },
                    )
                }
            }
            // Sized to weekCount columns by seven rows; 53 weeks gives 848dp by 112dp, which is
            // wider than most screens and is why the parent scrolls.
            Canvas(
                Modifier
                    .padding(top = MonthLabelHeight)
                    .size(CellPitch * heatmap.weekCount, CellPitch * 7)
                    .pointerInput(heatmap) {
                        // The pointerInput key is the heatmap, so new data restarts the detector
                        // and the lambda captures the new byCell map instead of the stale one.
                        detectTapGestures { tap ->
                            val pitchPx = CellPitch.toPx()
                            // Hit-test by cell geometry.
                            val week = (tap.x / pitchPx).toInt()
                            // Truncating the division maps a tap anywhere in a cell's pitch box,
                            // gaps included, to that cell. At a 32px pitch, a tap at (40, 20)
                            // gives week 1, weekday 0 and key 7. A missing key (a day with no
                            // cell) does nothing.
                            val weekday = (tap.y / pitchPx).toInt()
                            val cell = byCell[week * 7 + weekday]
                            if (cell != null) {
                                // Haptics and selection fire only when a real cell was hit.
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onSelect(cell.date)
                            }
                        }
                    }
            ) {
                // Each cell leaves a 10% gap on every side, so the square is 80% of the pitch; a
                // 32px pitch gives a 3.2px gap and a 25.6px square.
                val pitch = CellPitch.toPx()
                val gap = pitch * 0.10f
                val side = pitch - gap * 2f

                heatmap.cells.forEach { cell ->
                    val x = cell.weekIndex * pitch + gap
                    val y = cell.weekday * pitch + gap
                    // The selection ring spans the full pitch box, with its origin moved back by
                    // the gap, so it encloses the square. It is drawn first, so the fill paints
                    // over its inner edge. The match is by date string equality.
                    if (cell.date == selected) {
                        drawRoundRect(
                            color = ring,
                            topLeft = Offset(x, y) - Offset(gap, gap),
                            size = Size(pitch, pitch),
                            cornerRadius = CornerRadius(pitch * 0.32f),
                            style = Stroke(width = 1.6.dp.toPx()),
                        )
                    }
                    drawRoundRect(
                        color = levels[cell.intensity],
                        topLeft = Offset(x, y),
                        size = Size(side, side),
                        cornerRadius = CornerRadius(side * 0.26f),
                    )
                }
            }
        }
    }
}

/** Daily stacked usage bars with grid lines, an optional average line and a drag-to-inspect tooltip. */
@Composable
fun TokensBarChart(
    series: TokensUsageSeries,
    metric: TokensUsageSeries.Metric,
    showsAverage: Boolean,
    format: TokensFormat,
) {
    // Colour k belongs to part k of every day's values, so each day's parts list must follow
    // seriesIds order and be no longer than it.
    val palette = series.seriesIds.map { TokensInk.series(it) }
    val accent = MaterialTheme.colorScheme.onSurface
    val grid = MaterialTheme.colorScheme.outlineVariant
    val seam = MaterialTheme.colorScheme.surface
    val haptics = LocalHapticFeedback.current
    // Remembered per series, so new data clears the selection. It is held as a MutableState so it
    // can be handed to tokensBarChartPress as well as read through the delegate.
    val selectedState = remember(series) { mutableStateOf<Int?>(null) }
    var selected by selectedState
    // Stays 0 until onSizeChanged reports the canvas width; selectBar ignores input while it is 0.
    val widthState = remember { mutableStateOf(0) }
    var canvasWidth by widthState

    // Number of days; values, totals, dates and average are all indexed by the same day index.
    val points = series.dates.size
    // The scale top covers the tallest total and, when the line is shown, the highest non-null
    // average, so neither pokes above the plot. An empty series gives 0.
    val ceiling = maxOf(
        series.totals.maxOrNull() ?: 0.0,
        if (showsAverage) series.average.filterNotNull().maxOrNull() ?: 0.0 else 0.0,
    )
    val ticks = remember(ceiling) { niceTicks(ceiling) }
    // A zero ceiling yields ticks [0.0], and the takeIf falls back to 1.0, so the divisions by
    // scaleMax below never divide by zero.
    val scaleMax = ticks.lastOrNull()?.takeIf { it > 0 } ?: 1.0

    // Shared by the axis labels and the tooltip, so both use the same number format for the chosen
    // metric.
    fun formatted(value: Double): String =
        if (metric == TokensUsageSeries.Metric.Tokens) format.count(value) else format.compactCost(value)

    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
        Row {
            // The weight lets the tick-label column keep its own width while the plot takes the
            // rest of the row.
            Box(Modifier.weight(1f).height(200.dp)) {
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .onSizeChanged { canvasWidth = it.width }
                        .pointerInput(series) {
                            // The bar stays selected while the finger is down; a drag clears it on its
                            // end or cancellation.
                            detectTapGestures(onPress = { down ->
                                tokensBarChartPress(points, haptics, widthState, selectedState, down)
                            })
                        }
                        .pointerInput(series) {
                            // Start and each move reselect the bar under the finger, passing the
                            // current index so a haptic tick fires only on a change. End or cancel
                            // clears the selection.
                            detectDragGestures(
                                onDragStart = { down ->
                                    selectBar(points, down.x, canvasWidth, selected, haptics) { selected = it }
                                },
                                onDragEnd = { selected = null },
                                onDragCancel = { selected = null },
                                onDrag = { change, _ ->
                                    selectBar(points, change.position.x, canvasWidth, selected, haptics) {
                                        // Set on every move, even when the index is unchanged.
                                        selected = it
                                    }
                                },
                            )
                        }
                ) {
                    // The plot uses the full canvas height with no margin, so the top tick sits on
                    // the top edge.
                    val plotHeight = size.height

                    // A tick maps to y = height − tick/scaleMax·height; with scaleMax 300 and a
                    // 400px height, tick 100 lands at about 266.7px.
                    ticks.forEach { tick ->
                        val y = plotHeight - (tick / scaleMax * plotHeight).toFloat()
                        if (tick == 0.0) {
                            // Solid baseline, nudged up by half its stroke.
                            val baseline = y - 0.5.dp.toPx()
                            // The zero line would sit on the bottom edge and lose half its 1dp
                            // stroke to clipping, hence the half-stroke nudge up.
                            drawLine(
                                color = grid,
                                start = Offset(0f, baseline),
                                end = Offset(size.width, baseline),
                                strokeWidth = 1.dp.toPx(),
                            )
                        } else {
                            // Non-zero ticks are dashed with 4px on and 6px off.
                            drawLine(
                                color = grid,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f)),
                            )
                        }
                    }
                    // Gridlines still draw for an empty series; only the bars, the line and the
                    // cursor are skipped.
                    if (points == 0) return@Canvas

                    // Bars split the width evenly: 360px over 30 days gives 12px slots with a
                    // 1.92px inset per side, leaving 8.16px bars. Past 90 days the inset drops to
                    // 0 and the bars touch.
                    val barWidth = size.width / points
                    val inset = if (points > 90) 0f else barWidth * 0.16f
                    val drawn = barWidth - inset * 2f
                    // With the average line on, bars are drawn at 42% alpha so the line reads on
                    // top of them.
                    val fill = if (showsAverage) 0.42f else 1f
                    // Separator between stacked segments; dropped for long ranges.
                    val stroke = if (points > 90) 0f else 1.dp.toPx()

                    // A day whose parts sum to zero or less draws no bar at all.
                    series.values.forEachIndexed { i, parts ->
                        val total = parts.sum()
                        if (total <= 0.0) return@forEachIndexed
                        val x = i * barWidth + inset
                        val barTop = plotHeight - (total / scaleMax * plotHeight).toFloat()
                        // The corner radius is the smallest of 28% of the bar width, 3dp and half
                        // the bar height, so short or thin bars keep valid corners.
                        val radius = minOf(0.28f * drawn, minOf(3.dp.toPx(), (plotHeight - barTop) / 2f))
                        // Only the top corners of the whole stack are rounded.
                        val clip = Path().apply {
                            addRoundRect(
                                RoundRect(
                                    rect = Rect(x, barTop, x + drawn, plotHeight),
                                    topLeft = CornerRadius(radius, radius),
                                    topRight = CornerRadius(radius, radius),
                                    bottomRight = CornerRadius.Zero,
                                    bottomLeft = CornerRadius.Zero,
                                )
                            )
                        }
                        // Unselected bars fade to 40% of their normal alpha while a bar is
                        // selected, for example 0.168 when the average is shown.
                        val barAlpha = if (selected != null && selected != i) 0.4f * fill else fill
                        // Segments are plain rectangles; the clip gives the whole stack its
                        // rounded top.
                        clipPath(clip) {
                            // base holds the value already stacked below. With parts [100, 50],
                            // scaleMax 300 and a 300px height, the first segment spans 300→200px
                            // and the second 200→150px.
                            var base = 0.0
                            parts.forEachIndexed { k, part ->
                                if (part <= 0.0) return@forEachIndexed
                                val bottom = plotHeight - (base / scaleMax * plotHeight).toFloat()
                                val next = base + part
                                val upper = plotHeight - (next / scaleMax * plotHeight).toFloat()
                                val segment = bottom - upper
                                drawRect(
                                    color = palette[k].copy(alpha = barAlpha),
                                    topLeft = Offset(x, upper),
                                    size = Size(drawn, segment),
                                )
                                // Segments other than the lowest get a surface-coloured strip
                                // centred on their lower boundary, but only when strokes are on
                                // and the segment is taller than two strokes.
                                if (base > 0.0 && stroke > 0f && segment > stroke * 2f) {
                                    drawRect(
                                        color = seam,
                                        topLeft = Offset(x, bottom - stroke / 2f),
                                        size = Size(drawn, stroke),
                                    )
                                }
                                base = next
                            }
                        }
                    }
                    // Points sit at bar centres. Null days are skipped, and the next non-null day
                    // joins the previous one with lineTo, so gaps are bridged. The first non-null
                    // day starts the path with moveTo.
                    if (showsAverage) {
                        val line = Path()
                        var started = false
                        series.average.forEachIndexed { i, value ->
                            if (value != null) {
                                val point = Offset(
                                    i * barWidth + barWidth / 2f,
                                    plotHeight - (value / scaleMax * plotHeight).toFloat(),
                                )
                                if (started) line.lineTo(point.x, point.y) else line.moveTo(point.x, point.y)
                                started = true
                            }
                        }
                        drawPath(
                            path = line,
                            color = accent,
                            style = Stroke(
                                width = 2.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                    // A faint vertical cursor marks the centre of the selected bar.
                    selected?.let { index ->
                        val cx = index * barWidth + barWidth / 2f
                        drawLine(
                            color = accent.copy(alpha = 0.4f),
                            start = Offset(cx, 0f),
                            end = Offset(cx, plotHeight),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                }

                // The tooltip is drawn in the same Box after the canvas, so it sits on top of the
                // plot.
                selected?.let { index ->
                    ChartTooltip(index, points, canvasWidth, series, showsAverage, format, ::formatted)
                }
            }

            // Tick labels sit at 200dp × (1 − tick/scaleMax), less 8dp to centre the text on its
            // gridline; tick 100 of 300 lands at about 125.3dp.
            Column(Modifier.padding(start = MaterialTheme.spacing.s).height(200.dp)) {
                Box(Modifier.height(200.dp)) {
                    ticks.forEach { tick ->
                        Text(
                            text = formatted(tick),
                            modifier = Modifier.offset(y = 200.dp * (1f - (tick / scaleMax).toFloat()) - 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // Up to three date labels in equal-width slots: first, middle and last. distinct collapses
        // repeats, so 1 day gives [0] and 2 days give [0, 1].
        if (points > 0) {
            Row(Modifier.fillMaxWidth()) {
                listOf(0, points / 2, points - 1).distinct().forEachIndexed { position, index ->
                    Text(
                        text = format.medium(series.dates[index]),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = when (position) {
                            0 -> TextAlign.Start
                            1 -> TextAlign.Center
                            else -> TextAlign.End
                        },
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Maps x to a day by its share of the width, truncated and clamped. x 100 on 360px with 30 days
 * gives 8.33, so bar 8. Drags past either edge pin to the first or last bar. set runs every call,
 * but the haptic tick fires only when the index changes.
 */
private fun selectBar(
    points: Int,
    x: Float,
    width: Int,
    current: Int?,
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    set: (Int) -> Unit,
) {
    // Nothing to select before the width is measured or when there are no days.
    if (points == 0 || width == 0) return
    val index = (x / width * points).toInt().coerceIn(0, points - 1)
    if (index != current) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    set(index)
}

/**
 * Shows the date, the total and, when enabled and present, the average for one day, positioned
 * horizontally over that day's bar.
 */
@Composable
private fun ChartTooltip(
    day: Int,
    count: Int,
    width: Int,
    series: TokensUsageSeries,
    showsAverage: Boolean,
    format: TokensFormat,
    formatted: (Double) -> String,
) {
    // Stays 0 until the first measure, so the first frame places the tooltip's left edge at the
    // bar centre; once the width is known, recomposition centres it. With day 8 of 30 on 360px and
    // a 120px tooltip, x = 102 − 60 = 42, clamped to 0..240.
    var tooltipWidth by remember { mutableStateOf(0) }
    // Center over the bar, but keep the tooltip inside the chart width.
    val x = ((day + 0.5f) / count * width - tooltipWidth / 2)
        .coerceIn(0f, maxOf(0f, width.toFloat() - tooltipWidth))
    // The y offset is 0, so the tooltip sits at the top of the plot.
    Surface(
        modifier = Modifier
            .offset { IntOffset(x.roundToInt(), 0) }
            .onSizeChanged { tooltipWidth = it.width },
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 3.dp,
    ) {
        Column(Modifier.padding(horizontal = MaterialTheme.spacing.m, vertical = MaterialTheme.spacing.s)) {
            Text(format.medium(series.dates[day]), style = MaterialTheme.typography.labelSmall)
            // The headline uses totals[day], which must have at least as many entries as dates.
            Text(formatted(series.totals[day]), style = MaterialTheme.typography.titleSmall)
            // getOrNull keeps a shorter average list from throwing.
            val avg = series.average.getOrNull(day)
            if (showsAverage && avg != null) {
                Text(
                    stringResource(R.string.tokens_average) + " " + formatted(avg),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Evenly spaced ticks from zero, using the smallest 1·2·2.5·5·10 × 10ⁿ step of at least a third of the peak. */
private fun niceTicks(peak: Double): List<Double> {
    // A zero or negative peak gets a single zero tick.
    if (peak <= 0) return listOf(0.0)
    val roughStep = peak / 3
    val magnitude = 10.0.pow(floor(log10(roughStep)))
    // Candidates run 1, 2, 2.5, 5 and 10 times the power of ten below the rough step. For peak
    // 1000 the rough step is 333.3 and the magnitude 100, so 500 is chosen, giving 0, 500, 1000.
    // Peak 700 picks 250 and gives 0 through 750.
    val multiple = listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * magnitude >= roughStep } * magnitude
    // The step is at least peak/3 but under twice that, so ceil(peak/step) is 2 or 3 and a
    // positive peak yields three or four ticks, the last one at or above the peak.
    return (0..ceil(peak / multiple).toInt()).map { it * multiple }
}

/** Weekday rhythm as seven bars with the top day tinted. */
@Composable
fun TokensWeekdayChart(habits: TokensHabits, format: TokensFormat) {
    // Monday first, Sunday last.
    val order = listOf(1, 2, 3, 4, 5, 6, 0)
    // Falls back to 1.0 when the list is empty or its largest value is not positive, avoiding
    // division by zero.
    val peak = habits.weekdayTokens.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    val tint = MaterialTheme.colorScheme.primary
    val off = MaterialTheme.colorScheme.surfaceVariant
    Row(
        Modifier
            .fillMaxWidth()
            .height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
    ) {
        // Index 0 is taken as Sunday, so this order draws Monday through Saturday, then Sunday.
        order.forEach { weekday ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Canvas(Modifier.weight(1f).fillMaxWidth()) {
                    // weekdayTokens must hold seven entries indexed the same way.
                    val value = habits.weekdayTokens[weekday]
                    // Bars scale against the busiest day; peak 1000, value 250 and a 90px canvas
                    // give 22.5px. The 4dp floor keeps empty days visible as a stub.
                    val barHeight = (value / peak * size.height).toFloat()
                        .coerceAtLeast(4.dp.toPx()) // never a point
                    // The radius is capped at half the width, so narrow bars get fully rounded
                    // ends.
                    val radius = minOf(size.width / 2f, 10.dp.toPx())
                    drawRoundRect(
                        color = if (weekday == habits.topWeekday) tint else off,
                        topLeft = Offset(0f, size.height - barHeight),
                        size = Size(size.width, barHeight),
                        cornerRadius = CornerRadius(radius, radius),
                    )
                }
                // The label is tinted the same way as its bar, so the top day stands out in both.
                Text(
                    text = format.weekdayShort[weekday],
                    style = MaterialTheme.typography.labelSmall,
                    color = if (weekday == habits.topWeekday) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 1,
                    modifier = Modifier.padding(top = MaterialTheme.spacing.xs),
                )
            }
        }
    }
}

/** Small static bar sample with the last bar highlighted. */
@Composable
fun SampleBars(bars: List<Float>, highlight: Color, rest: Color) {
    // Bars are centred vertically, not aligned to the bottom, so shorter bars float in the middle
    // of the 64dp row.
    Row(
        Modifier.fillMaxWidth().height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each fraction scales the 64dp row height, and the last bar gets the highlight colour.
        bars.forEachIndexed { index, fraction ->
            Canvas(Modifier.weight(1f).height(64.dp * fraction)) {
                // The round rect fills the whole canvas, so the bar's size comes only from the
                // weight and height modifiers.
                drawRoundRect(
                    color = if (index == bars.lastIndex) highlight else rest,
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
            }
        }
    }
}

/** Selects the bar under [x]; the press and drag handlers of [TokensBarChart] share [selectBar]. */
internal fun tokensBarChartSelect(
    count: Int,
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    width: MutableState<Int>,
    selected: MutableState<Int?>,
    x: Float,
) = selectBar(count, x, width.value, selected.value, haptics) { selected.value = it }
