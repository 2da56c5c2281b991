package org.galvivio.nowdex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.UsageDisplay
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.forecast
import org.galvivio.nowdex.ui.theme.spacing

/** The share of a window as the user chose to read it: what is left, or what is used. */
@Composable
private fun percentText(usedPercent: Double): String =
    when (LocalUsageDisplay.current) {
        // Left is clamped at zero and Used is not. Example: 112% used reads 0% left, or 112% used.
        UsageDisplay.Left -> stringResource(R.string.percent_left, formatPercent((100.0 - usedPercent).coerceAtLeast(0.0)))
        UsageDisplay.Used -> stringResource(R.string.percent_used, formatPercent(usedPercent))
    }

/** One usage window: its label and share, the bar with its forecast, then the amounts and the reset. */
@Composable
fun UsageMeter(window: UsageWindow, now: Long, compact: Boolean = true) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // Compact meters sit tighter: xs spacing instead of s.
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) MaterialTheme.spacing.xs else MaterialTheme.spacing.s)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                window.label.text(),
                modifier = Modifier.weight(1f),
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall,
            )
            Text(percentText(window.usedPercent), style = MaterialTheme.typography.labelLarge)
        }
        // The forecast is taken at the given now, so the bar follows the time passed in.
        UsageBar(window, window.forecast(now))
        val used = window.used
        val limit = window.limit
        // Amounts show only in the full view, and only when both used and limit are known.
        if (!compact && used != null && limit != null) {
            Text(stringResource(R.string.used_of_limit, used.text(), limit.text()), style = MaterialTheme.typography.bodySmall, color = secondary)
        }
        window.resetsAt?.let { Text(resetText(it, now), style = MaterialTheme.typography.bodySmall, color = secondary) }
    }
}

/** The account's headline: its balance when it has one, otherwise its most used window. */
@Composable
fun SnapshotHeadline(snapshot: UsageSnapshot, style: TextStyle) {
    val headline = snapshot.headline
    // The window with the highest used share; null when there are no windows.
    val top = snapshot.windows.maxByOrNull { it.usedPercent }
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
        // A balance comes first, then the most used window, then the plan name, then a fixed text
        // when there is no plan.
        when {
            headline != null -> {
                Text(headline.label.text(), style = MaterialTheme.typography.bodyMedium, color = secondary)
                AmountText(headline.value.text(), style)
            }
            top != null -> {
                Text(percentText(top.usedPercent), style = style)
                Text(top.label.text(), style = MaterialTheme.typography.bodyMedium, color = secondary)
            }
            else -> Text(snapshot.plan ?: stringResource(R.string.nothing_to_show), style = style)
        }
    }
}
