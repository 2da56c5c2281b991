package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text

/**
 * Claude plan usage — `GET https://api.anthropic.com/api/oauth/usage` with the sign-in token and
 * `anthropic-beta: oauth-2025-04-20`. Each window is `{utilization, resets_at}`, or null when the
 * plan has no such limit; `extra_usage` is the paid usage beyond the plan, in cents.
 */
object ClaudeService : UsageService {
    private const val USAGE_URL = "https://api.anthropic.com/api/oauth/usage"

    private val WINDOWS = listOf(
        "five_hour" to R.string.claude_current_session,
        "seven_day" to R.string.claude_current_week,
        "seven_day_oauth_apps" to R.string.claude_week_oauth_apps,
        "seven_day_opus" to R.string.claude_week_opus,
        "seven_day_sonnet" to R.string.claude_week_sonnet,
        "seven_day_fable" to R.string.claude_week_fable,
        "seven_day_cowork" to R.string.claude_week_cowork,
    )

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.Claude.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        val reply = Http.request(USAGE_URL, bearer(credentials.key) + ("anthropic-beta" to "oauth-2025-04-20"))
        if (reply.status == 401) throw ProviderError.Unauthorized
        // A sign-in without a Claude subscription cannot read plan usage.
        if (reply.status == 403) throw ProviderError.SubscriptionRequired
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        val windows = WINDOWS.mapNotNull { (key, title) ->
            val window = root.obj(key) ?: return@mapNotNull null
            val used = window.number("utilization") ?: return@mapNotNull null
            UsageWindow(label(title), clampPercent(used), window.opt("resets_at").isoDate())
        }
        val extra = root.obj("extra_usage")?.takeIf { it.bool("is_enabled") == true }?.let { extra ->
            val limit = extra.number("monthly_limit") ?: return@let null
            val used = extra.number("used_credits") ?: 0.0
            val currency = extra.text("currency") ?: "USD"
            fun money(cents: Double) = Value.Money(BigDecimal.valueOf(cents / 100), currency)
            UsageWindow(
                label(R.string.extra_usage),
                clampPercent(extra.number("utilization") ?: if (limit > 0) used * 100 / limit else 0.0),
                null, money(used), money(limit),
            )
        }
        if (windows.isEmpty() && extra == null) throw ProviderError.Unavailable
        return Fetched(
            UsageSnapshot(windows = windows + listOfNotNull(extra), details = credentials.signInEmail(R.string.claude_email)),
            credentials,
        )
    }
}
