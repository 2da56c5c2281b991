package org.galvivio.nowdex.data.tokens

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Date helpers for `YYYY-MM-DD` day keys. */
object TokensCalendar {
    /** Parses a local `YYYY-MM-DD` bucket key, returning null for invalid values. */
    fun date(key: String): LocalDate? =
        try {
            // Accepts only ISO-8601 dates that exist, so "2024-02-30" yields null rather than
            // rolling over.
            LocalDate.parse(key)
        } catch (e: RuntimeException) {
            null
        }

    /**
     * Uses the ISO form, so key(date(k)) returns k for any valid key.
     */
    fun key(date: LocalDate): String =
        date.toString()

    /** Returns the weekday index with Sunday as 0 and Saturday as 6. */
    fun weekday(key: String): Int? =
        date(key)?.let { it.dayOfWeek.value % 7 }

    /**
     * Lists each day from a start key through an end key. The result is empty when either key is
     * missing or invalid, or when the start follows the end.
     */
    fun keys(start: String?, end: String): List<String> {
        val first = start?.let(::date) ?: return emptyList()
        val last = date(end) ?: return emptyList()
        if (first > last) return emptyList()

        // Inclusive span: keys("2024-03-01", "2024-03-03") gives 2 here and three keys below.
        val total = ChronoUnit.DAYS.between(first, last)
        return (0..total).map { offset -> key(first.plusDays(offset)) }
    }

    /**
     * Uses the system default zone, so the key changes at local midnight.
     */
    fun todayKey(): String =
        key(LocalDate.now())
}
