/*
 * Turns money, counts, percentages, times, labels, values and provider errors into localized
 * display strings for Compose UI. Number formatting uses java.text and ICU formatters with the
 * default locale. The time helpers compare an instant with a caller-supplied `now`, which
 * rememberNow can provide so the text refreshes every 30 seconds. Label.text and Value.text call
 * each other: a resource label's args are rendered through argText before stringResource formats
 * them. ProviderError.message chooses a string for each error, and for some errors the choice also
 * depends on the key kind or on whether regions exist.
 */
package org.galvivio.nowdex.ui

import android.icu.text.CompactDecimalFormat
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.KeyKind
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.Value
import java.math.BigDecimal

/**
 * Locale- and currency-aware money formatting. Always two fractional digits. When the currency ISO
 * string is unknown, the amount is prefixed with the raw code instead, so money is never shown
 * without its currency.
 */
fun formatMoney(amount: BigDecimal, currencyCode: String, locale: Locale = Locale.getDefault()): String {
    // Currency.getInstance throws for codes it does not know, and runCatching turns that into
    // null. For example, "XYZ1" with 3.456 yields "XYZ1 3.46" through HALF_EVEN rounding. This
    // fallback string ignores the locale.
    val currency = runCatching { Currency.getInstance(currencyCode) }.getOrNull()
        ?: return "$currencyCode ${amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString()}"
    // Setting currency overrides the locale's own currency. Both digit limits force two decimals
    // even for currencies whose default is zero decimals.
    return NumberFormat.getCurrencyInstance(locale).apply {
        this.currency = currency
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(amount)
}

/** Counts: compact ("1.2M") or full grouped ("1,234,567"). */
fun formatCount(count: Double, compact: Boolean, locale: Locale = Locale.getDefault()): String =
    if (compact) {
        // Uses the SHORT compact style with at most one fraction digit, so 1234567.0 in en-US
        // gives "1.2M".
        CompactDecimalFormat.getInstance(locale, CompactDecimalFormat.CompactStyle.SHORT)
            .apply { maximumFractionDigits = 1 }
            .format(count)
    } else {
        // Keeps grouping and up to two decimals, so 1234.567 in en-US gives "1,234.57".
        NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }.format(count)
    }

/**
 * roundToLong sends ties toward positive infinity, so 12.5 gives "13%". A NaN input throws.
 */
fun formatPercent(percent: Double): String = "${percent.roundToLong()}%"

/** Wall-clock tick, refreshed every 30 seconds, that re-renders time-relative UI. */
@Composable
fun rememberNow(): Long = produceState(initialValue = System.currentTimeMillis()) {
    // produceState cancels this coroutine when it leaves composition, and the cancellable delay is
    // where the endless loop stops.
    while (true) {
        delay(30_000)
        value = System.currentTimeMillis()
    }
}.value

/** Short relative age ("just now"/"2 min ago"). */
@Composable
fun relativeTime(time: Long, now: Long): String =
    if (now - time < DateUtils.MINUTE_IN_MILLIS) {
        // Differences under a minute show this string, including negative ones, so a time slightly
        // in the future also reads "just now".
        stringResource(R.string.just_now)
    } else {
        // Minute resolution with abbreviation means 150000 ms earlier renders as roughly "2 min.
        // ago".
        DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            .toString()
    }

/** Reset instant: relative within a day, otherwise an absolute date and time. */
@Composable
fun resetText(time: Long, now: Long): String {
    // The Context is read here during composition because formatDateTime below needs it and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    return stringResource(
        R.string.resets_at,
        if (time - now < DateUtils.DAY_IN_MILLIS) {
            // Any time less than a day ahead uses relative text, including resets already in the
            // past, whose difference is negative.
            DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
        } else {
            // Resets a day or more away show date and time with an abbreviated month and no year.
            DateUtils.formatDateTime(
                context,
                time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
            )
        },
    )
}

/** Label for the app to display. */
@Composable
fun Label.text(): String = when (val label = this) {
    is Label.Text -> label.text
    is Label.Res -> if (label.args.isEmpty()) stringResource(label.id) else
        stringResource(label.id, *label.args.map { arg -> argText(arg) }.toTypedArray())
}

/**
 * Nested Value and Label args become display strings first, so the format specifiers receive
 * readable text. Numbers and other args pass through unchanged.
 */
@Composable
private fun argText(arg: Any): Any = when (arg) {
    is Value -> arg.text()
    is Label -> arg.text()
    else -> arg
}

/** Value for the app to display. */
@Composable
fun Value.text(): String = when (val value = this) {
    is Value.Money -> formatMoney(value.amount, value.currency)
    is Value.Symbol -> value.symbol + NumberFormat.getNumberInstance().apply {
        // The symbol is prepended as is, without locale-specific placement. For example, "€" with
        // 5 gives "€5.00" in en-US.
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(value.amount)
    is Value.Count -> formatCount(value.amount, value.compact)
    // Unlimited is matched by equality, not by type, because it carries no data.
    Value.Unlimited -> stringResource(R.string.unlimited)
    is Value.Date -> DateUtils.formatDateTime(
        LocalContext.current,
        value.millis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME or
            DateUtils.FORMAT_ABBREV_MONTH,
    )
    is Value.Text -> value.label.text()
}

/** Provider error → localized message. */
@Composable
fun ProviderError.message(name: String, keyKind: KeyKind, hasRegions: Boolean): String =
    when (this) {
        // The key kind's noun is itself a string resource, resolved first and inserted as an
        // argument.
        ProviderError.InvalidKey -> stringResource(
            R.string.error_invalid_key, name, stringResource(keyKind.noun),
        )
        // SignIn is checked before hasRegions, so a sign-in key never gets the region message.
        ProviderError.Unauthorized -> when {
            keyKind == KeyKind.SignIn -> stringResource(R.string.error_sign_in_expired, name)
            hasRegions -> stringResource(R.string.error_unauthorized_region, name)
            else -> stringResource(R.string.error_unauthorized, name)
        }
        // Only the resource id changes with the key kind; both strings take the provider name.
        ProviderError.Unavailable -> stringResource(
            if (keyKind == KeyKind.SignIn) R.string.error_unavailable_account else R.string.error_unavailable,
            name,
        )
        ProviderError.InvalidResponse -> stringResource(R.string.error_invalid_response, name)
        ProviderError.Network -> stringResource(R.string.error_network, name)
        is ProviderError.Server -> stringResource(R.string.error_server, name, status)
        is ProviderError.Api -> stringResource(R.string.error_api, name, code)
        ProviderError.SubscriptionRequired -> stringResource(R.string.error_subscription_required, name)
        ProviderError.Forbidden -> stringResource(R.string.error_forbidden, name)
        // This message and the base URL, user id and API-type messages below take no provider
        // name.
        ProviderError.ModelApiKey -> stringResource(R.string.error_model_api_key)
        ProviderError.AccountDisabled -> stringResource(R.string.error_account_disabled, name)
        is ProviderError.UnknownPlan -> stringResource(R.string.error_unknown_plan, name, plan)
        ProviderError.InvalidBaseUrl -> stringResource(R.string.error_invalid_base_url)
        ProviderError.InvalidUserId -> stringResource(R.string.error_invalid_user_id)
        ProviderError.NotNewApi -> stringResource(R.string.error_not_newapi)
        ProviderError.NotSub2Api -> stringResource(R.string.error_not_sub2api)
        ProviderError.BlockedBySite -> stringResource(R.string.error_blocked, name)
        ProviderError.NoSubscription -> stringResource(R.string.error_no_subscription, name)
        ProviderError.LoginTimedOut -> stringResource(R.string.error_login_timed_out, name)
        ProviderError.LoginRejected -> stringResource(R.string.error_login_rejected, name)
    }
