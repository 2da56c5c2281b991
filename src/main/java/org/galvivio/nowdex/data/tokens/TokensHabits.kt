package org.galvivio.nowdex.data.tokens

/** Tokens per weekday (index 0 is Sunday, as in [TokensCalendar.weekday]) and the busiest one, or -1 with none. */
data class TokensHabits(val weekdayTokens: List<Double>, val topWeekday: Int) {
    companion object {
        fun make(days: List<TokensProfile.Day>): TokensHabits {
            val sums = DoubleArray(7)
            // Days whose date gives no weekday are left out.
            for (day in days) TokensCalendar.weekday(day.date)?.let { sums[it] += day.totals.tokens }
            // maxBy takes the first of equal sums, so ties go to the earliest weekday counting
            // from Sunday; all zeros give -1.
            val top = sums.indices.maxBy { sums[it] }
            return TokensHabits(sums.toList(), if (sums[top] > 0) top else -1)
        }
    }
}
