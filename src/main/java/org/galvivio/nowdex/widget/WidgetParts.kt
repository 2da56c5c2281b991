package org.galvivio.nowdex.widget

import android.graphics.RectF
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import org.galvivio.nowdex.R

/** The ground of a single-account layout: background, a faint provider tint and the watermark. */
fun WidgetScope.surface(
    palette: WidgetPalette,
    item: WidgetItem,
    watermarkOpacity: Float = 0.06f,
    accentWidth: Float = 0f,
    tinted: Boolean = true,
) {
    val tint = tint(item.provider, palette)
    c.rect(0f, 0f, c.width, c.height, 0f, palette.background)
    if (tinted) c.rect(0f, 0f, c.width, c.height, 0f, tint.withAlpha(0.05))
    // An accent band over the leading share [accentWidth] of the width.
    if (accentWidth > 0f) c.rect(0f, 0f, c.width * accentWidth, c.height, 0f, tint.withAlpha(0.12))
    c.icon(item.provider.icon, c.width - 84f, c.height - 78f, 96f, 96f, palette.foreground, watermarkOpacity)
}

/**
 * The provider mark, the account name and when it was updated, along the top of [box]. [stacked]
 * puts the updated time on a line under the name. Returns the height it takes.
 */
fun WidgetScope.header(
    box: Box,
    item: WidgetItem,
    palette: WidgetPalette,
    compact: Boolean = false,
    stacked: Boolean = false,
    showsServiceBadge: Boolean = false,
): Float {
    val mark = if (compact) 14f else 18f
    val gap = if (compact) 5f else 6f
    val symbol = c.symbolWidth(9f)
    val updated = c.fit(
        updatedText(item), c.paint(9f, Weight.Medium, palette.secondary),
        (if (stacked) box.width else box.width * 0.4f) - symbol - 3f, 0.75f,
    )
    val badge = if (!showsServiceBadge) null else
        c.fit(item.provider.displayName, c.paint(9f, Weight.Semibold, palette.secondary, false), box.width * 0.3f, 0.8f)
    val nameWidth = box.width - mark - gap - (badge?.let { it.width + 12f + gap } ?: 0f) -
        (if (stacked) 0f else updated.width + symbol + 3f + gap)
    val name = c.fit(item.name, c.paint(if (compact) 12f else 13f, Weight.Semibold, palette.foreground, false), nameWidth, 0.8f)
    val row = max(mark, name.height)
    c.icon(item.provider.icon, box.left, box.top + (row - mark) / 2f, mark, mark, tint(item.provider, palette))
    val nameX = box.left + mark + gap
    c.draw(name, nameX, box.top + (row - name.height) / 2f)
    badge?.let {
        val x = nameX + name.width + gap
        val top = box.top + (row - it.height - 4f) / 2f
        c.rect(x, top, x + it.width + 12f, top + it.height + 4f, (it.height + 4f) / 2f, palette.track)
        c.draw(it, x + 6f, top + 2f)
    }
    val updatedTop = if (stacked) box.top + row + 2f else box.top + (row - updated.height) / 2f
    val textX = if (stacked) box.left + symbol + 3f else box.right - updated.width
    c.symbol(Symbol.Sync, textX - symbol - 3f, updatedTop + updated.ascent, 9f, palette.secondary)
    c.draw(updated, textX, updatedTop)
    return if (stacked) row + 2f + updated.height else row
}

/**
 * One metric as a block of title, value, bar and reset time; [compact] sets title and value on
 * one line and leaves the reset time out. Returns the block's height; with [draw] false it only
 * measures.
 */
fun WidgetScope.miniMaxMetric(
    box: Box,
    metric: WidgetMetric,
    item: WidgetItem,
    palette: WidgetPalette,
    fontSize: Float,
    compact: Boolean,
    draw: Boolean = true,
): Float {
    val title = c.fit(
        metric.title, c.paint(if (compact) 10f else 11f, Weight.Semibold, palette.secondary, false),
        if (compact) box.width * 0.55f else box.width, 0.75f,
    )
    val value = metricValue(metric, fontSize, palette.foreground, if (compact) box.width - title.width - 6f else box.width)
    val bar = if (compact) 5f else 8f
    val head = if (compact) max(title.height, value.height) else title.height + 2f + value.height
    val resetHeight = FittedText("", c.paint(9f, Weight.Medium, palette.secondary)).height
    val height = head + 6f + bar + if (compact) 0f else 6f + resetHeight
    if (!draw) return height
    if (compact) {
        val baseline = box.top + head - (value.height - value.ascent)
        c.drawAtBaseline(title, box.left, baseline)
        c.drawAtBaseline(value, box.right - value.width, baseline)
    } else {
        c.draw(title, box.left, box.top)
        c.draw(value, box.left, box.top + title.height + 2f)
    }
    val barTop = box.top + head + 6f
    capsuleBar(RectF(box.left, barTop, box.right, barTop + bar), entry.progress(metric.usedPercent), tint(item.provider, palette), palette.track)
    if (!compact) resetLabel(box.left, barTop + bar + 6f, metric.resetAt, 9f, Weight.Medium, palette.secondary, box.width)
    return height
}

/** The metric's percentage, as the display says, fitted to [width]. */
fun WidgetScope.metricValue(
    metric: WidgetMetric,
    size: Float,
    color: Int,
    width: Float,
    weight: Weight = Weight.Bold,
): FittedText = c.fit(percentText(metric.usedPercent), c.paint(size, weight, color), width, 0.6f)

/**
 * A clock and the reset time with its top at [y]: from [x], or ending at [x] when [alignEnd].
 * [gap] is the gap between the clock and the text.
 */
fun WidgetScope.resetLabel(
    x: Float,
    y: Float,
    resetAt: Long?,
    size: Float,
    weight: Weight,
    color: Int,
    maxWidth: Float,
    alignEnd: Boolean = false,
    gap: Float = 2f,
) {
    val clock = c.symbolWidth(size)
    val text = c.fit(resetText(resetAt), c.paint(size, weight, color), maxWidth - clock - gap, 0.7f)
    val left = if (alignEnd) x - (clock + gap + text.width) else x
    c.symbol(Symbol.History, left, y + text.ascent, size, color)
    c.draw(text, left + clock + gap, y)
}

/**
 * A bar filled from the left by [progress] (0..1) over its [track] (the tint, faint, when none);
 * [rounded] gives it round ends.
 */
fun WidgetScope.progressBar(
    rect: RectF,
    progress: Double,
    tint: Int,
    track: Int? = null,
    rounded: Boolean = true,
) {
    val radius = if (rounded) rect.height() / 2f else 2f
    c.rect(rect.left, rect.top, rect.right, rect.bottom, radius, track ?: tint.withAlpha(0.2))
    val filled = rect.width() * progress.coerceIn(0.0, 1.0).toFloat()
    if (filled <= 0f) return
    // A round-ended fill is never shorter than its height, so its ends stay round.
    val right = rect.left + if (rounded) max(filled, rect.height()) else filled
    c.rect(rect.left, rect.top, right, rect.bottom, radius, tint)
}

/** A round-ended bar over its track. */
fun WidgetScope.capsuleBar(rect: RectF, progress: Double, color: Int, track: Int) =
    progressBar(rect, progress, color, track)

/** The provider mark, large and faint, in the bottom right corner. */
fun WidgetScope.smallWatermark(box: Box, item: WidgetItem, color: Int) {
    val size = box.width * 0.5f
    c.icon(item.provider.icon, c.width - size * 0.75f, c.height - size * 0.75f, size, size, color, 0.08f)
}

/** The shown percentage of [used], as text. */
fun WidgetScope.percentText(used: Double): String = WidgetText.percent(context, entry.percent(used))

/** When the item was last updated: just now, today at a time, or a day and a time. */
fun WidgetScope.updatedText(item: WidgetItem): String {
    val at = item.lastUpdated ?: return string(R.string.widget_not_updated)
    return when {
        entry.now - at < DateUtils.MINUTE_IN_MILLIS -> string(R.string.widget_just_now)
        days(at) == 0L -> context.getString(R.string.widget_today_time, clock(at))
        else -> dayTime(at)
    }
}

/** Time to a reset: minutes, hours and minutes, or from a day on, its day and time. */
fun WidgetScope.resetText(resetAt: Long?): String {
    resetAt ?: return string(R.string.widget_unknown)
    val minutes = max(0L, (resetAt - entry.now) / DateUtils.MINUTE_IN_MILLIS)
    return when {
        minutes < 60 -> context.getString(R.string.widget_minutes, minutes)
        minutes < 24 * 60 -> context.getString(R.string.widget_hours_minutes, minutes / 60, minutes % 60)
        else -> dayTime(resetAt)
    }
}

/** The weekday within a week of now, else the date, and the time. */
private fun WidgetScope.dayTime(time: Long): String {
    val flags = if (abs(days(time)) < 7) DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY
    else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH
    return context.getString(R.string.widget_days_time, DateUtils.formatDateTime(context, time, flags), clock(time))
}

private fun WidgetScope.clock(time: Long): String = DateFormat.getTimeFormat(context).format(Date(time))

/** Calendar days from now to [time] in the device's zone. */
private fun WidgetScope.days(time: Long): Long {
    val zone = ZoneId.systemDefault()
    return ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(entry.now).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(time).atZone(zone).toLocalDate(),
    )
}

/** Secondary text: the colour at 60 %. */
fun Int.secondary(): Int = withAlpha(0.6)

/** Hairline rules between rows. */
fun separator(palette: WidgetPalette): Int = palette.secondary.withAlpha(0.35)
