package org.galvivio.nowdex.data.tokens

/** The latest year of days as a grid: weeks as columns, weekdays as rows (row 0 is Monday). */
data class TokensHeatmap(
    val weekCount: Int,
    val cells: List<Cell>,
    val monthLabels: List<MonthLabel>,
) {
    data class Cell(val weekIndex: Int, val weekday: Int, val date: String, val intensity: Int)

    /** [month] is 1..12; the label sits over the week holding the month's first day. */
    data class MonthLabel(val month: Int, val weekIndex: Int)

    companion object {
        const val DAYS = 365

        fun make(days: List<TokensProfile.Day>, endKey: String): TokensHeatmap {
            // An unreadable end date gives an empty grid with no weeks.
            val end = TokensCalendar.date(endKey) ?: return TokensHeatmap(0, emptyList(), emptyList())
            // Subtracting 364 makes the range inclusive: exactly 365 days ending on endKey.
            val startKey = TokensCalendar.key(end.minusDays(DAYS - 1L))
            val byDate = days.associateBy { it.date }
            // TokensCalendar counts from Sunday; the grid starts its weeks on Monday.
            val firstRow = (TokensCalendar.weekday(startKey)!! + 6) % 7
            val cells = TokensCalendar.keys(startKey, endKey).mapIndexed { offset, key ->
                val slot = firstRow + offset
                Cell(slot / 7, slot % 7, key, (byDate[key]?.intensity ?: 0).coerceIn(0, 4))
            }
            // A month whose first day lies before the start gets no label.
            val monthLabels = cells.mapNotNull { cell ->
                TokensCalendar.date(cell.date)?.takeIf { it.dayOfMonth == 1 }?.let { MonthLabel(it.monthValue, cell.weekIndex) }
            }
            // Needs at least one cell. Starting on a Sunday, 365 days fill slots 6..370, which
            // makes 53 weeks.
            return TokensHeatmap(cells.last().weekIndex + 1, cells, monthLabels)
        }
    }
}
