/*
 * Formats token counts, dollar costs, multiples, percentages, dates and weekday or month names for
 * one locale, and rememberTokensFormat keeps one instance per primary locale. The compact and
 * percent formatters are shared and reconfigured on each call, so those calls synchronize on the
 * formatter to keep configuring and formatting together. Non-finite inputs become zero, and
 * negatives are clamped to zero everywhere except the sign in change.
 */
package org.galvivio.nowdex.ui.tokens

import android.icu.text.CompactDecimalFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import org.galvivio.nowdex.data.tokens.TokensCalendar
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

class TokensFormat(locale: Locale) {
    /**
     * Hong Kong Chinese takes its compact units from zh-Hant, while every other formatter keeps
     * the given locale.
     */
    private val unitLocale = if (locale.language == "zh" && locale.country == "HK") Locale.forLanguageTag("zh-Hant") else locale
    // Languages whose compact units group by ten thousand rather than by thousand
    private val myriad = locale.language in listOf("zh", "ja", "ko")
    private val compact = CompactDecimalFormat.getInstance(unitLocale, CompactDecimalFormat.CompactStyle.SHORT)
    private val percent = NumberFormat.getPercentInstance(locale)
    private val grouped = NumberFormat.getIntegerInstance(locale)
    private val medium = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    private val longFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)

    // Index 0 is Sunday, 1..6 are Monday..Saturday
    val weekdayShort: List<String> = (0..6).map { DayOfWeek.of(if (it == 0) 7 else it).getDisplayName(TextStyle.SHORT, locale) }
    private val weekdayNames: List<String> = (0..6).map { DayOfWeek.of(if (it == 0) 7 else it).getDisplayName(TextStyle.FULL, locale) }
    private val months: List<String> = (1..12).map { Month.of(it).getDisplayName(TextStyle.SHORT, locale) }

    /**
     * The value is rounded to a whole number first, so 1234.6 is formatted as 1235.
     */
    fun count(value: Double): String = synchronized(compact) {
        val number = round(finite(value).coerceAtLeast(0.0))
        style(number)
        compact.format(number)
    }

    /**
     * The value is not rounded, and the "$" prefix is fixed whatever the locale.
     */
    fun compactCost(value: Double): String = synchronized(compact) {
        val number = finite(value).coerceAtLeast(0.0)
        style(number)
        "$" + compact.format(number)
    }

    fun cost(value: Double): String {
        val amount = finite(value).coerceAtLeast(0.0)
        // Amounts below 1,000 get two decimals with US grouping, so 12.5 gives "$12.50", and 1,000
        // and above switch to the compact form.
        return if (amount >= 1_000.0) compactCost(amount) else String.format(Locale.US, "$%,.2f", amount)
    }

    fun multiple(value: Double): String = String.format(Locale.US, "%.1f×", finite(value).coerceAtLeast(0.0))
    /**
     * The arrow comes from the sign, and only the magnitude is formatted, so -0.25 gives "↓ 25%"
     * in English.
     */
    fun change(value: Double): String = (if (value >= 0) "↑ " else "↓ ") + percent(abs(finite(value)))
    fun grouped(value: Double): String = grouped.format(round(finite(value).coerceAtLeast(0.0)))
    /**
     * Fraction digits are set again on every call because the formatter is shared, so 0.256 with 1
     * digit gives "25.6%" in English.
     */
    fun percent(value: Double, fractionDigits: Int = 0): String = synchronized(percent) {
        percent.minimumFractionDigits = fractionDigits
        percent.maximumFractionDigits = fractionDigits
        percent.format(finite(value).coerceAtLeast(0.0))
    }
    /**
     * A key that TokensCalendar.date cannot turn into a date is returned unchanged.
     */
    fun medium(key: String): String = TokensCalendar.date(key)?.format(medium) ?: key
    fun long(key: String): String = TokensCalendar.date(key)?.format(longFormat) ?: key
    /**
     * Indices outside 0..6 give an empty string.
     */
    fun weekdayName(index: Int): String = weekdayNames.getOrElse(index) { "" }
    /**
     * Months are 1-based, so 0 or 13 gives an empty string.
     */
    fun month(month: Int): String = months.getOrElse(month - 1) { "" }

    // Myriad languages use significant digits; others use fraction digits depending on magnitude
    private fun style(value: Double) = if (myriad) {
        compact.setSignificantDigitsUsed(true)
        compact.setMinimumSignificantDigits(1)
        compact.setMaximumSignificantDigits(4)
    } else {
        compact.setSignificantDigitsUsed(false)
        compact.setMinimumFractionDigits(0)
        // The threshold is tested on the raw value, so 1500 or 2,000,000 allows one fraction digit
        // and 42.5 allows two.
        compact.setMaximumFractionDigits(if (value >= 100) 1 else 2)
    }

    // NaN and infinities are treated as zero
    private fun finite(value: Double) = if (value.isFinite()) value else 0.0
}

/**
 * Keyed on the first configured locale, so a new formatter is built only when that locale changes.
 */
@Composable
fun rememberTokensFormat(): TokensFormat {
    val locale = LocalConfiguration.current.locales[0]
    return remember(locale) { TokensFormat(locale) }
}
