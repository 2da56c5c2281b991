/*
 * Builds the data for one account's widget item from its stored state. Hidden windows are filtered
 * out first. Metrics are then chosen per provider: Claude is reduced to a weekly and a session
 * metric, Codex keeps its weekly, 5-hour and session windows with weekly first, and other
 * providers map each visible window. The headline and figures are turned into text through
 * WidgetText. Reset credits are read from a Count figure, and a null snapshot gives an item with
 * no metrics that is marked unavailable.
 */
package org.galvivio.nowdex.widget

import android.content.Context
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.windowKey
import kotlin.math.max

/** Turns an account's raw state into the values the widget draws — values, never styling. */
object WidgetModel {
    fun item(context: Context, state: AccountState): WidgetItem {
        val account = state.account
        val snapshot = state.snapshot
        val windows = snapshot?.windows.orEmpty()
        val hidden = account.hiddenWindows
        // If every window is hidden, ifEmpty falls back to the full list, so hiding all windows
        // shows them all rather than none.
        val visible = windows.filterNot { it.windowKey(context.resources) in hidden }
            .ifEmpty { windows }

        val metrics = when (account.provider) {
            Provider.Claude -> claudeMetrics(context, windows, visible)
            // Only windows with the weekly, 5-hour or session resource labels are kept; if none
            // match, all visible windows pass through unchanged.
            Provider.Codex ->
                weeklyFirst(
                    context,
                    visible.filter {
                        it.label.isWindow(
                            R.string.window_weekly,
                            R.string.window_5_hour,
                            R.string.codex_session,
                        )
                    }.ifEmpty { visible },
                )
            else -> visible.map { metric(context, it) }
        }

        // resetCredits truncates a Count amount to Int; any other value type, or a missing figure,
        // gives null.
        return WidgetItem(
            accountId = account.id,
            provider = account.provider,
            name = account.title,
            metrics = metrics,
            headline = snapshot?.headline?.let { WidgetFigure(WidgetText.label(context, it.label), WidgetText.value(context, it.value)) },
            figures = snapshot?.figures.orEmpty().map { WidgetFigure(WidgetText.label(context, it.label), WidgetText.value(context, it.value)) },
            lastUpdated = state.lastUpdated,
            resetCredits = snapshot?.figures
                ?.firstOrNull { it.label.isWindow(R.string.codex_reset_credits) }
                ?.value
                ?.let { if (it is Value.Count) it.amount.toInt() else null },
            isAvailable = snapshot != null,
        )
    }

    /**
     * An explicit id or title replaces the window's own key or resolved label; when note is
     * omitted, it stays null.
     */
    private fun metric(
        context: Context,
        window: UsageWindow,
        id: String? = null,
        title: String? = null,
        note: String? = null,
    ) = WidgetMetric(
        id = id ?: window.windowKey(context.resources),
        title = title ?: WidgetText.label(context, window.label),
        usedPercent = window.usedPercent,
        resetAt = window.resetsAt,
        note = note,
    )

    private fun weeklyFirst(context: Context, visible: List<UsageWindow>): List<WidgetMetric> {
        // partition keeps the original order within each group, so [5-hour, weekly, session]
        // becomes [weekly, 5-hour, session], and the weekly metric gets the fixed id "weekly".
        val (weekly, rest) = visible.partition { it.label.isWindow(R.string.window_weekly) }
        return weekly.map { metric(context, it, id = "weekly") } + rest.map { metric(context, it) }
    }

    private fun claudeMetrics(
        context: Context,
        windows: List<UsageWindow>,
        visible: List<UsageWindow>,
    ): List<WidgetMetric> {
        val weekly = visible.firstOrNull { it.label.isWindow(R.string.claude_current_week) }
        val session = visible.firstOrNull { it.label.isWindow(R.string.claude_current_session) }
        // With neither a current-week nor a current-session window visible, Claude falls back to
        // one metric per visible window.
        if (weekly == null && session == null) return visible.map { metric(context, it) }

        // The fable window is looked up in all windows, not only visible ones, so its note still
        // appears when that window is hidden.
        val fable = windows.firstOrNull { it.label.isWindow(R.string.claude_week_fable) }
        val fableNote = fable?.let {
            // Remaining is clamped at zero: used 40 gives 60, and used 130 gives 0 rather than
            // -30.
            val remaining = max(0.0, 100 - it.usedPercent)
            context.getString(R.string.widget_fable_left, WidgetText.percent(context, remaining))
        }

        // At most two metrics, with weekly before session; the fable note rides only on weekly, so
        // it is dropped when no weekly window is visible.
        return listOfNotNull(
            weekly?.let { metric(context, it, id = "weekly", title = context.getString(R.string.widget_weekly), note = fableNote) },
            session?.let { metric(context, it, id = "session", title = context.getString(R.string.widget_session)) },
        )
    }

    /**
     * Only Label.Res values can match; any other label kind returns false, whatever ids are
     * passed.
     */
    private fun Label.isWindow(vararg ids: Int): Boolean =
        this is Label.Res && id in ids
}
