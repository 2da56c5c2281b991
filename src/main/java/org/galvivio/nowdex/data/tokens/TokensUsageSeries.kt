package org.galvivio.nowdex.data.tokens

/**
 * Each row of values lines up with one entry of dates, and its columns follow seriesIds by
 * position; totals and average also hold one entry per date.
 */
data class TokensUsageSeries(
    val values: List<List<Double>>,
    val seriesIds: List<String>,
    val dates: List<String>,
    val totals: List<Double>,
    val average: List<Double?>,
) {
    enum class Metric { Tokens, Cost }

    companion object {
        const val OTHER = "__other__"
        const val AVERAGE_WINDOW = 30

        /**
         * Buckets each calendar day's client usage, ranks the clients over the requested range,
         * and builds stacked series, per-day totals and a 30-day trailing average.
         */
        fun make(
            days: List<TokensProfile.Day>,
            range: TokensProfile.DateRange,
            metric: Metric,
            provider: String?,
            maxSeries: Int = 6,
        ): TokensUsageSeries {
            val startKey = range.start ?: return empty
            val start = TokensCalendar.date(startKey) ?: return empty
            val endKey = range.end ?: return empty
            val end = TokensCalendar.date(endKey) ?: return empty
            // A missing or unparsable bound, or a reversed range, gives the shared empty series.
            if (start > end) return empty

            val byDate = days.associateBy { it.date }
            // The calendar starts 29 days before the range, so the first day in range already has
            // a full 30-day window behind it.
            val averageStart = TokensCalendar.key(start.minusDays((AVERAGE_WINDOW - 1).toLong()))
            val calendarKeys = TokensCalendar.keys(averageStart, endKey)
            // Leading keys before the range only feed the trailing average.
            val warmupDays = minOf(AVERAGE_WINDOW - 1, calendarKeys.size)
            val firstLoadedDate = days.minOfOrNull { it.date } ?: startKey

            val totalsCalendar = calendarKeys.map { key ->
                val values = mutableMapOf<String, Double>()
                for (item in byDate[key]?.clients.orEmpty()) {
                    if (provider != null && item.client != provider) continue
                    // Negative costs count as zero and zero values are dropped, so a client with
                    // no positive usage is never ranked.
                    val value = if (metric == Metric.Tokens) item.tokens.total else maxOf(0.0, item.cost)
                    if (value > 0) values[item.client] = (values[item.client] ?: 0.0) + value
                }
                values
            }
            val selectedDays = totalsCalendar.drop(warmupDays)
            val totalsByClient = mutableMapOf<String, Double>()
            for (day in selectedDays) {
                for ((client, value) in day) totalsByClient[client] = (totalsByClient[client] ?: 0.0) + value
            }

            // Clients are ranked by highest total first, with ties broken by name so the order is
            // repeatable.
            val ranked = totalsByClient.entries
                .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
                .map { it.key }
            val stackable = if (provider != null) emptySet() else ranked.drop(maxSeries).toSet()
            // With 8 clients and maxSeries 6, the top 6 keep their own series and the other 2 are
            // summed under OTHER; a provider filter never produces OTHER.
            val seriesIds = if (stackable.isEmpty()) ranked else ranked.take(maxSeries) + OTHER

            val values = selectedDays.map { day ->
                seriesIds.map { id ->
                    if (id == OTHER) stackable.sumOf { day[it] ?: 0.0 } else day[id] ?: 0.0
                }
            }
            val dailyTotals = totalsCalendar.map { it.values.sum() }
            val average = (warmupDays until calendarKeys.size).map { index ->
                val windowStart = index - (AVERAGE_WINDOW - 1)
                // Null when the window reaches before the earliest
                // loaded day, so unloaded days are not averaged in as zeros.
                if (windowStart < 0 || calendarKeys[windowStart] < firstLoadedDate) null else {
                    // Each sum is divided by the full window of 30, and a negative sum is clamped
                    // to zero.
                    maxOf(0.0, dailyTotals.subList(windowStart, index + 1).sum()) / AVERAGE_WINDOW
                }
            }
            val selectedKeys = calendarKeys.drop(warmupDays)
            val totals = values.map { it.sum() }

            return TokensUsageSeries(values, seriesIds, selectedKeys, totals, average)
        }

        private val empty = TokensUsageSeries(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    }

    val supportsAverage: Boolean
        get() = dates.size > AVERAGE_WINDOW

    val isEmpty: Boolean
        get() = totals.none { it > 0 }
}
