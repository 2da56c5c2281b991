package org.galvivio.nowdex.data

import java.time.Instant
import java.time.ZoneId
import org.galvivio.nowdex.R

/**
 * Usage-burn forecast for one window: the observed consumption trend, used to
 * predict when the window exhausts and by how much it overshoots its reset time.
 */
data class UsageForecast(
    /** Start of the window period (epoch ms). */
    val startedAt: Long,
    val resetsAt: Long,
    val now: Long,
    val usedPercent: Double,
    /** Projected %-used at reset. */
    val projectedPercent: Double,
    /** Epoch ms the window is predicted to exhaust, or null. */
    val runsOutAt: Long?,
) {
    val willOverrun: Boolean get() = projectedPercent > 100
    /**
     * For example, 130% projected gives 30. Null when the trend stays within the cap.
     */
    fun overrunPercent(): Double? = if (projectedPercent > 100) projectedPercent - 100 else null
    /**
     * Fractional days. The result goes negative once now passes runsOutAt.
     */
    fun daysUntilExhaustion(now: Long): Double? =
        runsOutAt?.let { (it - now) / DAY_MS.toDouble() }

    /** Share of the period gone by at [now], 0..1. */
    val elapsedFraction: Double get() = (now - startedAt).toDouble() / (resetsAt - startedAt)

    /** Runs out before the reset, ends the period at [TIGHT_PERCENT] or more, or is fine. */
    val tone: ForecastTone
        get() = when {
            runsOutAt != null -> ForecastTone.RunsOut
            projectedPercent >= TIGHT_PERCENT -> ForecastTone.Tight
            else -> ForecastTone.Fine
        }
}

/**
 * Pure forecast from a window's last usage reading. Needs a period start, a
 * future reset, the window having already started, enough elapsed time for a
 * meaningful trend, and measurable consumption.
 */
fun UsageWindow.forecast(now: Long): UsageForecast? {
    // The reset must still be in the future, or there is no period left to project.
    val resetsAt = resetsAt?.takeIf { it > now } ?: return null
    val periodStart = periodStart(label, resetsAt) ?: return null
    val period = resetsAt - periodStart
    val elapsed = now - periodStart
    // Not yet started, or too early in the window for a meaningful trend.
    if (elapsed <= 0 || elapsed >= period) return null
    // The bar is the larger of 15 minutes and 10% of the period. A 5-hour window needs 30 min, a
    // 7-day one 16.8 h, a 60-minute one the 15-min floor.
    if (elapsed < maxOf(MIN_ELAPSED_MS, (period * MIN_ELAPSED_FRACTION).toLong())) return null
    // At 0% no rate exists, and at 100% the window is already exhausted.
    if (usedPercent <= 0 || usedPercent >= 100) return null

    // Linear trend. At 50% after 2 h of a 5-hour window, the rate is 25%/h and the projection
    // 125%.
    val rate = usedPercent / elapsed
    val projected = rate * period
    // Time left to reach 100% at the same rate. In that example that is 2 h, so exhaustion is 1 h
    // before reset.
    val exhaustion = if (projected > 100) now + ((100 - usedPercent) / rate).toLong() else null
    return UsageForecast(
        startedAt = periodStart,
        resetsAt = resetsAt,
        now = now,
        usedPercent = usedPercent,
        projectedPercent = projected,
        // Only a projected hit *before* reset is a threat.
        runsOutAt = exhaustion?.takeIf { it < resetsAt },
    )
}

/** Start of the current period for a window. */
private fun periodStart(label: Label, resetsAt: Long): Long? {
    // Only resource labels carry a known window kind. Anything else yields no forecast.
    if (label !is Label.Res) return null
    return when (label.id) {
        R.string.window_5_hour, R.string.claude_current_session ->
            resetsAt - 5 * HOUR_MS
        R.string.window_daily, R.string.free_requests_today ->
            resetsAt - DAY_MS
        R.string.window_weekly, R.string.claude_current_week, R.string.claude_week_oauth_apps,
        R.string.claude_week_opus, R.string.claude_week_sonnet, R.string.claude_week_fable,
        R.string.claude_week_cowork ->
            resetsAt - 7 * DAY_MS
        // Calendar arithmetic, because months differ in length and DST shifts local time.
        R.string.window_monthly, R.string.monthly_credits,
        R.string.included_usage, R.string.on_demand_usage ->
            // One calendar month before the reset, in the local time zone.
            Instant.ofEpochMilli(resetsAt)
                .atZone(ZoneId.systemDefault())
                .minusMonths(1)
                .toInstant()
                .toEpochMilli()
        // The window length comes from the label's first argument. An argument of 3 gives three
        // days before reset.
        R.string.codex_day_limit ->
            label.windowLength()?.let { resetsAt - it * DAY_MS }
        R.string.codex_hour_limit, R.string.musecode_window_hours, R.string.kimi_window_hours ->
            label.windowLength()?.let { resetsAt - it * HOUR_MS }
        R.string.musecode_window_minutes, R.string.kimi_window_minutes ->
            label.windowLength()?.let { resetsAt - it * MINUTE_MS }
        // The second argument holds the underlying window's label.
        R.string.antigravity_window_title ->
            (label.args.getOrNull(1) as? Label)?.let { periodStart(it, resetsAt) }
        else -> null
    }
}

/** Leading numeric argument of a resource label (the window length in its unit). */
private fun Label.Res.windowLength(): Long? = (args.firstOrNull() as? Number)?.toLong()

private const val DAY_MS = 86_400_000L
private const val MINUTE_MS = 60_000L
private const val HOUR_MS = 60 * MINUTE_MS
// Need a meaningful observation window before trusting the trend.
private const val MIN_ELAPSED_MS = 15 * MINUTE_MS
private const val MIN_ELAPSED_FRACTION = 0.10

private const val TIGHT_PERCENT = 80.0

/** How a forecast reads: it runs out before the reset, comes close, or stays well within. */
enum class ForecastTone { RunsOut, Tight, Fine }
