package org.galvivio.nowdex.tokens

import java.time.LocalDate
import org.galvivio.nowdex.data.tokens.TokenParts
import org.galvivio.nowdex.data.tokens.TokensCalendar
import org.galvivio.nowdex.data.tokens.TokensHabits
import org.galvivio.nowdex.data.tokens.TokensHeatmap
import org.galvivio.nowdex.data.tokens.TokensProfile
import org.galvivio.nowdex.data.tokens.TokensUsageSeries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The series, heatmap and weekday habits built from a profile's days. */
class TokensChartDataTest {
    private val first = LocalDate.of(2024, 1, 1)

    /** [count] days from 2024-01-01, each with [tokens] input tokens of client "a". */
    private fun days(count: Int, tokens: (Int) -> Double = { 30.0 }) = (0 until count).map { i ->
        val parts = TokenParts(tokens(i), 0.0, 0.0, 0.0, 0.0)
        TokensProfile.Day(
            TokensCalendar.key(first.plusDays(i.toLong())),
            TokensProfile.Totals(parts.total, 0.0, 0.0),
            i % 5,
            parts,
            listOf(TokensProfile.Client("a", "m", emptyMap(), parts, 0.0, 0.0)),
        )
    }

    private fun range(from: Int, to: Int) =
        TokensProfile.DateRange(TokensCalendar.key(first.plusDays(from.toLong())), TokensCalendar.key(first.plusDays(to.toLong())))

    @Test
    fun warmUpDaysBeforeTheRangeFeedTheAverage() {
        // Days 0..29 hold 30 tokens, the ranged days 30..39 hold none.
        val series = TokensUsageSeries.make(days(40) { if (it < 30) 30.0 else 0.0 }, range(30, 39), TokensUsageSeries.Metric.Tokens, null)
        assertEquals(10, series.dates.size)
        // This is a 30-day trailing mean. On day 30 it covers days 1..30, 29 × 30 / 30 = 29. On
        // day 39 it covers days 10..39, 20 × 30 / 30 = 20.
        assertEquals(29.0, series.average.first()!!, 1e-9)
        assertEquals(20.0, series.average.last()!!, 1e-9)
        // A window reaching before the first loaded day is not averaged.
        assertNull(TokensUsageSeries.make(days(40), range(10, 39), TokensUsageSeries.Metric.Tokens, null).average.first())
    }

    @Test
    fun heatmapRowsStartOnMondayAsTheLabelsAndCalendarRead() {
        val days = days(70)
        val end = TokensCalendar.key(first.plusDays(69)) // 2024-03-10, a Sunday
        val heatmap = TokensHeatmap.make(days, end)
        // There is one cell for each of TokensHeatmap.DAYS days.
        assertEquals(TokensHeatmap.DAYS, heatmap.cells.size)
        // The chart labels row r with weekday (r + 1) % 7 of TokensCalendar's Sunday-first count.
        heatmap.cells.forEach { assertEquals(TokensCalendar.weekday(it.date), (it.weekday + 1) % 7) }
        val monday = heatmap.cells.single { it.date == "2024-03-04" }
        val sunday = heatmap.cells.single { it.date == end }
        assertEquals(0, monday.weekday)
        assertEquals(6, sunday.weekday)
        // Monday 03-04 and Sunday 03-10 share the last column, since weeks run Monday to Sunday.
        assertEquals(monday.weekIndex, sunday.weekIndex)
        assertEquals(heatmap.weekCount - 1, sunday.weekIndex)
        assertEquals(days.single { it.date == "2024-02-14" }.intensity, heatmap.cells.single { it.date == "2024-02-14" }.intensity)
        // March's label sits at the column of the week holding 2024-03-01.
        assertEquals(
            TokensHeatmap.MonthLabel(3, heatmap.cells.single { it.date == "2024-03-01" }.weekIndex),
            heatmap.monthLabels.last(),
        )

        // 2024-01-01 is a Monday: only it gets tokens, so Monday (1) is the top weekday.
        val habits = TokensHabits.make(days(7) { if (it == 0) 50.0 else 0.0 })
        // The list is indexed Sunday-first, so index 1 is Monday, with the 50 tokens.
        assertEquals(listOf(0.0, 50.0, 0.0, 0.0, 0.0, 0.0, 0.0), habits.weekdayTokens)
        assertEquals(1, habits.topWeekday)
        // With no days there is no top weekday, which reads as -1.
        assertEquals(-1, TokensHabits.make(emptyList()).topWeekday)
    }
}
