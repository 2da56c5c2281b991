/*
 * Builds the three bottom sheets that the profile screen opens (a day's per-client breakdown, the
 * full model list and the bar-chart options), plus the options type that turns a profile into the
 * bar chart's series. TokensChartOptions is immutable: ChartOptionsSheet hands onChange a copy
 * with one field changed, so the caller holds the current options and must pass the new value back
 * before the checked chip moves. Each sheet reports closing only through onDismiss, and the caller
 * decides whether to keep composing it. The generic Options helper draws every setting as a row of
 * filter chips.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.tokens.DayClientDetail
import org.galvivio.nowdex.data.tokens.TokensCalendar
import org.galvivio.nowdex.data.tokens.TokensClientName
import org.galvivio.nowdex.data.tokens.TokensDayDetails
import org.galvivio.nowdex.data.tokens.TokensProfile
import org.galvivio.nowdex.data.tokens.TokensUsageSeries
import org.galvivio.nowdex.ui.theme.spacing
import org.galvivio.nowdex.ui.tokens.TokensScreenSingletons as Screen

/** How many days the bar chart shows; [days] is null for the whole profile. */
enum class TokensRange(val days: Int?) { Days30(30), Days90(90), Year(365), All(null) }

/** The bar chart's settings from the chart-options sheet. */
data class TokensChartOptions(
    val metric: TokensUsageSeries.Metric = TokensUsageSeries.Metric.Tokens,
    val range: TokensRange = TokensRange.Days90,
    val provider: String? = null,
    val showsAverage: Boolean = true,
) {
    /** The chart's days end on the profile's last day; warm-up days before them feed the average. */
    fun series(profile: TokensProfile): TokensUsageSeries {
        // The last charted day is chartRange.end, then dateRange.end, and today's key only when
        // both are null.
        val end = profile.chartRange.end ?: profile.dateRange.end ?: TokensCalendar.todayKey()
        // Both ends count, so Days30 starts 29 days before end and spans 30 days. For All, or when
        // TokensCalendar.date(end) yields null, the start falls back to the profile's own first
        // day.
        val start = range.days?.let { days -> TokensCalendar.date(end)?.minusDays(days - 1L)?.let(TokensCalendar::key) }
            ?: profile.dateRange.start
        // A null provider is the "all clients" choice from the options sheet and passes through
        // unchanged.
        return TokensUsageSeries.make(profile.contributions, TokensProfile.DateRange(start, end), metric, provider)
    }
}

/** One day's clients and their models. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DaySheet(day: TokensProfile.Day, format: TokensFormat, onDismiss: () -> Unit) {
    // Keyed on day, so the client breakdown is rebuilt only for a different day. The same list
    // also feeds the message count in the header.
    val clients = remember(day) { TokensDayDetails.clients(day) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            contentPadding = PaddingValues(
                start = MaterialTheme.spacing.l,
                end = MaterialTheme.spacing.l,
                bottom = MaterialTheme.spacing.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        ) {
            // The header item: the long date, then tokens, cost and message count on one line.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                    Text(format.long(day.date), style = MaterialTheme.typography.titleLarge)
                    Text(
                        format.count(day.totals.tokens) + " · " + format.cost(day.totals.cost) + " · " +
                            format.grouped(TokensDayDetails.messageCount(day, clients)) + " " +
                            stringResource(R.string.tokens_messages),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // A day with no clients gets a single placeholder item instead of cards.
            if (clients.isEmpty()) {
                item(content = Screen.nothingTodayText)
            } else {
                // The item count equals clients.size, so every index given to the lambda is a
                // valid position in clients.
                items(clients.size, contentType = DaySheetContentTypeLookup(DaySheetNoContentType, clients)) { index ->
                    TokensCard { DayClientCard(clients[index], format) }
                }
            }
        }
    }
}

/** A client's card in the day sheet: its icon, name, tokens and cost, then one row per model. */
@Composable
private fun DayClientCard(client: DayClientDetail, format: TokensFormat) {
    // Header row: icon, name and the client's totals.
    Row(
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClientIcon(client.client, 28.dp)
        // weight(1f) gives the name all leftover width, which pushes the totals to the row's end.
        Text(
            text = TokensClientName.displayName(client.client),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = format.count(client.totalTokens) + " · " + format.cost(client.cost),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // The model rows sit after the Row, not inside it, so they come below the header as the card's
    // following children.
    client.models.forEach { model -> DayModelRow(model, client, format) }
}

/** Every model of the profile, each bar scaled to the top one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ModelsSheet(models: List<TokensProfile.ModelTotal>, format: TokensFormat, onDismiss: () -> Unit) {
    // Peak is the largest token count over the full list. An empty list gives 0.0, and then only
    // the title item is shown.
    val peak = models.maxOfOrNull { it.tokens } ?: 0.0
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            contentPadding = PaddingValues(
                start = MaterialTheme.spacing.l,
                end = MaterialTheme.spacing.l,
                bottom = MaterialTheme.spacing.xxl,
            ),
        ) {
            item { Text(stringResource(R.string.tokens_models), style = MaterialTheme.typography.titleLarge) }
            // One ModelRow per model, in the list's order, each given the same peak.
            items(models.size, contentType = ModelsSheetContentTypeLookup(ModelsSheetNoContentType, models)) { index ->
                ModelRow(models[index], peak, format)
            }
        }
    }
}

/** Metric, range, client and the average line of the bar chart. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChartOptionsSheet(
    options: TokensChartOptions,
    clients: List<String>,
    onChange: (TokensChartOptions) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.padding(start = MaterialTheme.spacing.l, end = MaterialTheme.spacing.l, bottom = MaterialTheme.spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
        ) {
            Text(stringResource(R.string.tokens_chart_options), style = MaterialTheme.typography.titleLarge)
            // The metric row has no title. Tokens gets its own label, and any other metric is
            // labelled as cost.
            Options(
                null,
                TokensUsageSeries.Metric.entries,
                options.metric,
                { stringResource(if (it == TokensUsageSeries.Metric.Tokens) R.string.tokens_tokens else R.string.tokens_cost) },
            ) { onChange(options.copy(metric = it)) }
            // The range row labels Year and All by name.
            Options(stringResource(R.string.tokens_range), TokensRange.entries, options.range, { range ->
                when (range) {
                    TokensRange.Year -> stringResource(R.string.tokens_range_year)
                    TokensRange.All -> stringResource(R.string.tokens_range_all)
                    else -> pluralStringResource(R.plurals.tokens_last_days, range.days!!, range.days)
                }
            }) { onChange(options.copy(range = it)) }
            // A leading null stands for "all clients" and is labelled tokens_all. Every other
            // entry is a client id shown through TokensClientName.displayName.
            Options(stringResource(R.string.tokens_provider), listOf(null) + clients, options.provider, {
                it?.let(TokensClientName::displayName) ?: stringResource(R.string.tokens_all)
            }) { onChange(options.copy(provider = it)) }
            // true is labelled as the average and false as daily. This sets showsAverage, which
            // the chart honours only when the series supports an average.
            Options(stringResource(R.string.tokens_smoothing), listOf(true, false), options.showsAverage, {
                stringResource(if (it) R.string.tokens_average else R.string.tokens_daily)
            }) { onChange(options.copy(showsAverage = it)) }
        }
    }
}

/**
 * Draws one setting as a titled row of chips. A chip is checked by equality with selected, so a
 * selected value that is absent from values leaves no chip checked. Tapping the checked chip calls
 * onSelect again with the same value.
 */
@Composable
private fun <T> Options(title: String?, values: List<T>, selected: T, label: @Composable (T) -> String, onSelect: (T) -> Unit) {
    // A null title draws no heading, as for the metric row.
    title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
    // FlowRow wraps chips onto further lines when they outgrow the sheet's width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
        values.forEach { value ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label(value)) },
                leadingIcon = if (value == selected) Screen.selectedCheck else null,
            )
        }
    }
}
