/*
 * Renders a usage forecast in Compose as tone colors, short span and summary strings, a thin
 * linear usage meter, and a card with a projection chart. formatSpan turns a millisecond span into
 * one or two locale-formatted units, and summary uses it for the runs-out message or falls back to
 * a reset-time percentage chosen by LocalUsageDisplay. UsageBar and ProjectionChart both draw on a
 * Canvas, using the private helpers drawSegment and dot. ForecastCard takes one UsageWindow and
 * its UsageForecast and derives the accent color, summary, reset detail, ToneBadge and chart from
 * that single forecast, so all parts agree on tone and wording.
 */
package org.galvivio.nowdex.ui

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.text.format.DateUtils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import java.util.Locale

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.ForecastTone
import org.galvivio.nowdex.data.UsageDisplay
import org.galvivio.nowdex.data.UsageForecast
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Maps each tone to a color-scheme role; ToneBadge uses the matching container roles, so the badge
 * and the accent stay in the same color family.
 */
@Composable
fun ForecastTone.color(): Color = when (this) {
    ForecastTone.RunsOut -> MaterialTheme.colorScheme.error
    ForecastTone.Tight -> MaterialTheme.colorScheme.tertiary
    ForecastTone.Fine -> MaterialTheme.colorScheme.primary
}

/**
 * Formats an approximate span as human units ("2d 5h", "2h 20m"). Uses `MeasureFormat`'s locale rules, so
 * plurals and word order follow the locale.
 */
fun formatSpan(millis: Long, locale: Locale = Locale.getDefault()): String {
    // Integer division drops seconds, and the floor of one minute means spans under a minute, zero
    // or negative all read as one minute.
    val totalMinutes = (millis / DateUtils.MINUTE_IN_MILLIS).coerceAtLeast(1L)
    // Splits the minutes into days, leftover hours and leftover minutes; for example 139 minutes
    // gives 0 days, 2 hours and 19 minutes, shown as "2h 19m".
    val days = totalMinutes / (60 * 24)
    val hours = (totalMinutes % (60 * 24)) / 60
    val minutes = totalMinutes % 60
    val measures = buildList {
        if (days > 0) {
            add(Measure(days, MeasureUnit.DAY))
            // The smaller unit is only added while the larger one is below three.
            if (hours > 0 && days < 3) add(Measure(hours, MeasureUnit.HOUR))
        } else if (hours > 0) {
            add(Measure(hours, MeasureUnit.HOUR))
            // Minutes are kept only below three hours, so 200 minutes (3 h 20 m) formats as "3h"
            // alone.
            if (minutes > 0 && hours < 3) add(Measure(minutes, MeasureUnit.MINUTE))
        } else {
            // Under an hour only minutes are shown, and the floor above keeps this at least 1.
            add(Measure(minutes, MeasureUnit.MINUTE))
        }
    }
    // NARROW width gives the compact abbreviated units, and formatMeasures joins the one or two
    // measures in the locale's own order.
    return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.NARROW)
        .formatMeasures(*measures.toTypedArray())
}

@Composable
fun UsageForecast.summary(): String = when {
    // A known run-out time takes precedence over the display mode, because the point at which
    // usage runs out matters more than a percentage at reset.
    runsOutAt != null -> stringResource(R.string.forecast_runs_out_in, formatSpan(runsOutAt - now))
    else -> {
        // Clamped so a projection past 100% reads as 0% left or 100% used, never as a negative or
        // over-full value.
        val projected = projectedPercent.coerceIn(0.0, 100.0)
        when (LocalUsageDisplay.current) {
            UsageDisplay.Left -> stringResource(R.string.forecast_left_at_reset, formatPercent(100.0 - projected))
            UsageDisplay.Used -> stringResource(R.string.forecast_used_at_reset, formatPercent(projected))
        }
    }
}

/**
 * Fractions are of the canvas width; for example 0.25 to 0.5 on a 400 px canvas draws from x 100
 * with width 100.
 */
private fun DrawScope.drawSegment(height: Float, fromFraction: Float, toFraction: Float, color: Color) {
    val left = size.width * fromFraction
    val width = size.width * toFraction - left
    // Skips slivers under one pixel, and with them any reversed range, whose width is negative.
    if (width < 1f) return
    // A corner radius of half the height gives the segment fully rounded, pill-shaped ends.
    drawRoundRect(
        color = color,
        topLeft = Offset(left, 0f),
        size = Size(width, height),
        cornerRadius = CornerRadius(height / 2),
    )
}

/**
 * A thin linear meter: the current usage, then the projected usage up to the reset in the tone's color, then the
 * remaining track.
 */
@Composable
fun UsageBar(
    window: UsageWindow,
    forecast: UsageForecast?,
    modifier: Modifier = Modifier,
) {
    // Percentages become 0..1 fractions, clamped so out-of-range data cannot draw outside the bar.
    val used = (window.usedPercent / 100.0).toFloat().coerceIn(0f, 1f)
    // The projection is clamped to at least the current usage, so its stretch never runs
    // backwards; without a forecast it equals used and no projected segment is drawn.
    val projected = forecast?.let { (it.projectedPercent / 100.0).toFloat().coerceIn(used, 1f) } ?: used
    val display = LocalUsageDisplay.current
    // In "Left" mode the fills are mirrored, so the bar shows what remains instead of what is used.
    val (start, end) = if (display == UsageDisplay.Left) (1f - projected) to (1f - used) else used to projected
    val indicatorColor = ProgressIndicatorDefaults.linearColor
    val trackColor = ProgressIndicatorDefaults.linearTrackColor
    // The lowered alpha keeps the projected stretch visibly lighter than the solid current fill.
    val projectedColor = (forecast?.tone?.color() ?: indicatorColor).copy(alpha = 0.38f)
    val gap = ProgressIndicatorDefaults.LinearIndicatorTrackGapSize
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .semantics {
                // Accessibility reports only the current value, mirrored in Left mode to match the
                // fill, not the projection.
                progressBarRangeInfo = ProgressBarRangeInfo(if (display == UsageDisplay.Left) 1f - used else used, 0f..1f)
            },
    ) {
        val barHeight = size.height
        // The gap is turned into a fraction of the width so it can be added directly to the fill
        // fractions.
        val gapFraction = gap.toPx() / size.width
        // The projected stretch begins one gap after the fill, or at 0 when there is no fill to
        // separate it from.
        val projectedStart = if (start > 0f) gapFraction + start else 0f
        // The track begins one gap after whichever fill ends further right.
        val trackStart = gapFraction + maxOf(end, start)
        // Indicator fill first, then the projected stretch, then the remaining track, separated by gaps.
        drawSegment(barHeight, 0f, start, indicatorColor)
        // Drawn only when the projection adds width beyond the current fill.
        if (end > start) drawSegment(barHeight, projectedStart, end, projectedColor)
        // When the fills plus the gap reach the far end, neither the track nor its stop indicator
        // is drawn.
        if (trackStart < 1f) {
            drawSegment(barHeight, trackStart, 1f, trackColor)
            // Stop indicator at the far end of the track.
            drawCircle(
                color = indicatorColor,
                radius = ProgressIndicatorDefaults.LinearTrackStopIndicatorSize.toPx() / 2,
                center = Offset(size.width - size.height / 2, size.height / 2),
            )
        }
    }
}

/**
 * The forecast for one window as a card: title with tone badge, summary, reset detail and the projection chart.
 */
@Composable
fun ForecastCard(
    window: UsageWindow,
    forecast: UsageForecast,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val tone = forecast.tone
    val accent = tone.color()
    val summary = forecast.summary()
    // When usage runs out, the detail tells how long before the reset that happens (resetsAt minus
    // runsOutAt); otherwise resetText describes the reset itself.
    val resetsDetail = forecast.runsOutAt?.let { stringResource(R.string.forecast_before_reset, formatSpan(forecast.resetsAt - it)) }
        ?: resetText(forecast.resetsAt, forecast.now)
    // Windows longer than a day label their edges with dates, shorter ones with times.
    val timestampFlags = if (forecast.resetsAt - forecast.startedAt <= DateUtils.DAY_IN_MILLIS) {
        // Shows times only, since both edges of a window up to a day long are best told apart by
        // clock time.
        DateUtils.FORMAT_SHOW_TIME
    } else {
        // Shows an abbreviated month and day without the year.
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.xl),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = window.label.text(),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                )
                ToneBadge(tone)
            }
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                // A fine forecast stays neutral; the other tones take the accent color.
                Text(
                    text = summary,
                    style = MaterialTheme.typography.headlineSmall,
                    color = if (tone == ForecastTone.Fine) MaterialTheme.colorScheme.onSurface else accent,
                )
                Text(
                    text = resetsDetail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The Canvas draws no readable text apart from its "Now" label, so its content
            // description repeats the summary and reset detail for screen readers.
            ProjectionChart(
                forecast = forecast,
                accent = accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .semantics { contentDescription = "$summary. $resetsDetail" },
            )
            // These labels mark the window start and the reset at the chart's left and right
            // edges, which its x axis maps to fractions 0 and 1.
            Box(Modifier.fillMaxWidth()) {
                Text(
                    text = DateUtils.formatDateTime(context, forecast.startedAt, timestampFlags),
                    modifier = Modifier.align(Alignment.CenterStart),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = DateUtils.formatDateTime(context, forecast.resetsAt, timestampFlags),
                    modifier = Modifier.align(Alignment.CenterEnd),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The tone as a chip with icon and label, so it doesn't rely on color alone. */
@Composable
private fun ToneBadge(tone: ForecastTone) {
    // Each tone chooses a container color, a content color and a label together, so the three
    // always match.
    val (containerColor, contentColor, labelRes) = when (tone) {
        ForecastTone.RunsOut -> Triple(
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
            R.string.forecast_tone_runs_out,
        )
        ForecastTone.Tight -> Triple(
            MaterialTheme.colorScheme.tertiaryContainer,
            MaterialTheme.colorScheme.onTertiaryContainer,
            R.string.forecast_tone_tight,
        )
        ForecastTone.Fine -> Triple(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer,
            R.string.forecast_tone_fine,
        )
    }
    Surface(
        shape = CircleShape,
        color = containerColor,
        contentColor = contentColor,
    ) {
        Row(
            modifier = Modifier.padding(
                start = MaterialTheme.spacing.s,
                top = MaterialTheme.spacing.xs,
                end = MaterialTheme.spacing.m,
                bottom = MaterialTheme.spacing.xs,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs),
        ) {
            Icon(
                painter = painterResource(if (tone == ForecastTone.Fine) R.drawable.ic_trending_flat else R.drawable.ic_trending_up),
                contentDescription = null,
                modifier = Modifier.size(IconSizes.small),
            )
            Text(
                text = stringResource(labelRes),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Usage so far and its linear projection up to the reset. When the projection crosses 100% before the reset, the
 * stretch after that point is shaded.
 */
@Composable
private fun ProjectionChart(
    forecast: UsageForecast,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    val usedColor = MaterialTheme.colorScheme.primary
    val baselineColor = MaterialTheme.colorScheme.outlineVariant
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val exhaustedColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
    val ringColor = MaterialTheme.colorScheme.surfaceContainer

    // Remembered so the same measurer, and its layout cache, is reused across recompositions.
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = labelColor)
    val nowLabel = stringResource(R.string.forecast_now)

    Canvas(modifier = modifier) {
        val stroke = 3.dp.toPx()
        // Leaves room above the 100% line for the "Now" label.
        val plotTop = 18.dp.toPx()
        // Leaves one stroke width below the baseline inside the canvas.
        val plotBottom = size.height - stroke
        val windowSpan = (forecast.resetsAt - forecast.startedAt).toDouble()

        fun x(fraction: Double) = (fraction * size.width).toFloat()
        // Maps percent to pixels upside down, because canvas y grows downward: with plotBottom 300
        // and plotTop 50, 50% gives 300 - 0.5 × 250 = 175. Values are clamped, so the line never
        // leaves the plot area.
        fun y(percent: Double) = (plotBottom - percent.coerceIn(0.0, 100.0) / 100.0 * (plotBottom - plotTop)).toFloat()

        val nowX = x(forecast.elapsedFraction)
        val usedY = y(forecast.usedPercent)

        // Where the projection reaches 100%, if that happens before the reset.
        val exceedanceX = forecast.runsOutAt?.let { x((it - forecast.startedAt) / windowSpan) }

        // Dashed limit line at 100%.
        drawLine(
            color = labelColor.copy(alpha = 0.5f),
            start = Offset(0f, y(100.0)),
            end = Offset(size.width, y(100.0)),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx())),
        )

        drawLine(baselineColor, Offset(0f, plotBottom), Offset(size.width, plotBottom), strokeWidth = 1.dp.toPx())

        // Shades the part of the plot between the baseline and the limit line, from the crossing
        // to the reset, where no usage is left.
        exceedanceX?.let { crossingX ->
            drawRect(
                color = exhaustedColor,
                topLeft = Offset(crossingX, y(100.0)),
                size = Size(size.width - crossingX, plotBottom - y(100.0)),
            )
        }

        // Area first, so the lines sit on top of it.
        drawPath(
            path = Path().apply {
                // Closes a triangle from the window start at 0%, up to the current point and
                // straight down, filling the area under the used line with a gradient that fades
                // toward the baseline.
                moveTo(0f, plotBottom)
                lineTo(nowX, usedY)
                lineTo(nowX, plotBottom)
                close()
            },
            brush = Brush.verticalGradient(
                listOf(usedColor.copy(alpha = 0.28f), usedColor.copy(alpha = 0f)),
                startY = usedY,
                endY = plotBottom,
            ),
        )

        // The used line is drawn as a straight line from 0% at the window start to the current
        // usage now.
        drawLine(usedColor, Offset(0f, plotBottom), Offset(nowX, usedY), strokeWidth = stroke, cap = StrokeCap.Round)

        // Dashed projection from now to the exceedance point, or to the reset.
        val projectionDash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
        val projectionEndX = exceedanceX ?: size.width
        // Capped at 100%, so an exceeding projection ends on the limit line at the crossing point.
        val projectedY = y(minOf(forecast.projectedPercent, 100.0))
        drawLine(
            color = accent,
            start = Offset(nowX, usedY),
            end = Offset(projectionEndX, projectedY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
            pathEffect = projectionDash,
        )

        // After the crossing, a faded flat line holds at 100% up to the reset, and a ringed dot
        // marks the crossing itself.
        if (exceedanceX != null) {
            drawLine(
                accent.copy(alpha = 0.5f),
                Offset(exceedanceX, projectedY),
                Offset(size.width, projectedY),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            dot(Offset(exceedanceX, projectedY), accent, ringColor)
        } else {
            // Without a crossing, a plain dot marks the projected value at reset, inset by one
            // stroke so it stays inside the canvas.
            drawCircle(accent, radius = stroke, center = Offset(size.width - stroke, projectedY))
        }

        // The current-point dot is drawn after the lines so it sits on top of them.
        dot(Offset(nowX, usedY), usedColor, ringColor)

        // "Now" label above the current point, kept inside the canvas.
        val layout = textMeasurer.measure(nowLabel, style = labelStyle)
        // Centered above the current point, 8 dp higher, with x clamped so the label stays inside
        // the canvas width and y clamped so it stays below the top edge.
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(
                x = (nowX - layout.size.width / 2f).coerceIn(0f, size.width - layout.size.width),
                y = (usedY - layout.size.height - 8.dp.toPx()).coerceAtLeast(0f),
            ),
        )
    }
}

/**
 * Draws the 7 dp ring before the 5 dp fill, leaving a 2 dp band in the surface color that
 * separates the dot from the lines beneath it.
 */
private fun DrawScope.dot(center: Offset, color: Color, ring: Color) {
    drawCircle(ring, radius = 7.dp.toPx(), center = center)
    drawCircle(color, radius = 5.dp.toPx(), center = center)
}
