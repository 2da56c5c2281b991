package org.galvivio.nowdex.data.providers

import androidx.annotation.StringRes
import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.label

/** New API's default number of quota units per dollar. */
const val DEFAULT_QUOTA_PER_UNIT = 500_000.0

/**
 * How a gateway counts and shows money: [quotaPerDollar] quota units make one dollar, shown as
 * [displayType] USD, CNY (at [exchangeRate]), CUSTOM ([customSymbol] at [exchangeRate]) or raw TOKENS.
 */
data class GatewaySite(
    val name: String? = null,
    val quotaPerDollar: Double = DEFAULT_QUOTA_PER_UNIT,
    val displayType: String = "USD",
    val exchangeRate: Double? = null,
    val customSymbol: String? = null,
) {
    /** The site as credential state, so a fetch whose probe fails can still show amounts. */
    fun save(): Map<String, String> = listOfNotNull(
        name?.let { NAME to it },
        QUOTA to quotaPerDollar.toString(),
        DISPLAY to displayType,
        exchangeRate?.let { RATE to it.toString() },
        customSymbol?.let { SYMBOL to it },
    ).toMap()

    /** An amount in quota units as the site shows it; without a rate it is shown in dollars. */
    fun value(quota: Double): Value {
        // For example, 1,000,000 quota units at 500,000 per dollar is 2 dollars; as CNY at a rate
        // of 7.2 that is 14.4.
        val dollars = quota / quotaPerDollar
        return when {
            // TOKENS shows the raw quota and ignores quotaPerDollar.
            displayType == "TOKENS" -> Value.Count(quota, compact = true)
            displayType == "CNY" && exchangeRate != null -> money(dollars * exchangeRate, "CNY")
            // CUSTOM needs both a rate and a symbol; missing either, the amount falls back to
            // dollars.
            displayType == "CUSTOM" && exchangeRate != null && customSymbol != null -> Value.Symbol(customSymbol, dollars * exchangeRate)
            else -> money(dollars, "USD")
        }
    }

    companion object {
        /**
         * These keys name the saved credential state; renaming one loses what was already saved
         * under it.
         */
        private const val NAME = "newapi.name"
        private const val QUOTA = "newapi.quotaPerUnit"
        private const val DISPLAY = "newapi.displayType"
        private const val RATE = "newapi.exchangeRate"
        private const val SYMBOL = "newapi.customSymbol"

        fun restore(state: Map<String, String>): GatewaySite? {
            // Without a readable quota the whole site is discarded; the other fields fall back to
            // defaults.
            val quota = state[QUOTA]?.toDoubleOrNull() ?: return null
            // An unreadable rate becomes null, which makes CNY and CUSTOM show dollars.
            return GatewaySite(state[NAME], quota, state[DISPLAY] ?: "USD", state[RATE]?.toDoubleOrNull(), state[SYMBOL])
        }

        private fun money(amount: Double, currency: String) = Value.Money(BigDecimal.valueOf(amount), currency)
    }
}

/**
 * A gateway's reading: the key's allowance, the account's balance and spend, the request count and
 * limited windows. Amounts are in the [site]'s quota units.
 */
data class GatewayUsage(
    val site: GatewaySite,
    val key: Key? = null,
    val account: Account? = null,
    val requestCount: Int? = null,
    val windows: List<Window> = emptyList(),
    val planName: String? = null,
    val allowanceExpiresAt: Long? = null,
) {
    /**
     * These amounts are quota units; site.value converts them for display.
     */
    data class Key(val usedUsd: Double, val remainingUsd: Double, val unlimited: Boolean, val expiresAt: Long?)
    data class Account(val balanceUsd: Double, val spendUsd: Double)
    data class Window(@StringRes val title: Int, val usedUsd: Double, val limitUsd: Double, val resetAt: Long?)

    fun snapshot(): UsageSnapshot {
        /**
         * An unlimited key, or one with no total, gets no window; this also keeps the division
         * below from dividing by zero.
         */
        val limitedKey = key?.takeIf { !it.unlimited && it.usedUsd + it.remainingUsd > 0 }
        val keyWindow = limitedKey?.let {
            val limit = it.usedUsd + it.remainingUsd
            // The limit is used plus remaining; for example, 30 used and 70 remaining gives a
            // limit of 100 and 30%.
            UsageWindow(label(R.string.this_key), clampPercent(it.usedUsd * 100 / limit), null, site.value(it.usedUsd), site.value(limit))
        }
        val keyFigure = key?.let { UsageFigure(label(R.string.this_key), if (it.unlimited) Value.Unlimited else site.value(it.remainingUsd)) }
        val balance = account?.let { UsageFigure(label(R.string.balance), site.value(it.balanceUsd)) }
        /**
         * The balance takes the headline when present, and the key figure then moves into figures,
         * so it is never shown twice. The allowance expiry is preferred over the key's own.
         */
        return UsageSnapshot(
            windows = listOfNotNull(keyWindow) + windows.map {
                UsageWindow(label(it.title), clampPercent(it.usedUsd * 100 / it.limitUsd), it.resetAt, site.value(it.usedUsd), site.value(it.limitUsd))
            },
            headline = balance ?: keyFigure,
            figures = listOfNotNull(
                keyFigure.takeIf { balance != null },
                account?.let { UsageFigure(label(R.string.used), site.value(it.spendUsd)) },
                requestCount?.let { UsageFigure(label(R.string.requests), Value.Count(it.toDouble())) },
            ),
            details = listOfNotNull(
                (allowanceExpiresAt ?: key?.expiresAt)?.let { UsageFigure(label(R.string.expires_at), Value.Date(it)) },
            ),
            plan = planName,
        )
    }
}
