/*
 * Reads a ChatGPT account's Codex usage from a single backend endpoint. The request runs inside
 * the Codex sign-in wrapper, and the JSON is turned into a UsageSnapshot. The main rate limit and
 * each named additional limit each yield up to two windows; a window without its own name is
 * titled from its length in seconds. Credits and reset credits become figures. Reset credits are
 * ordered by sortResetCredits and listed one detail line each. ResetCredit carries each credit's
 * id and optional expiry between parsing and display.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text
import org.json.JSONObject

object CodexService : UsageService {

    /** Reset credits ordered by expiry, ties broken by id. */
    fun sortResetCredits(credits: List<ResetCredit>): List<ResetCredit> =
        credits.sortedWith(
            compareBy(nullsLast()) { credit: ResetCredit -> credit.expiresAt }.thenBy { it.id }
        )

    private const val USAGE_URL = "https://chatgpt.com/backend-api/wham/usage"

    /**
     * The signed-in ChatGPT account's Codex limits: the rate-limit windows, per-model limits, credits
     * and reset credits. The key is the sign-in's access token, renewed when it has expired; the user
     * id, when set, is the account id.
     */
    override suspend fun fetch(credentials: Credentials): Fetched {
        // The key is rejected before the sign-in wrapper or any request runs.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        // read works with the credentials that withSignIn passes in and returns those same
        // credentials inside Fetched.
        return Provider.Codex.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        // The account header is sent only when a user id is set.
        val account = if (credentials.userId.isEmpty()) emptyMap() else mapOf("ChatGPT-Account-Id" to credentials.userId)
        val reply = Http.request(USAGE_URL, bearer(credentials.key) + account)
        // The status checks run in the same order as for other providers: block page, then
        // 401/403, then any other failure.
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // Main-limit windows are titled by their length, while additional ones all carry their
        // `limit_name`.
        val windows = windows(root.obj("rate_limit"), null) +
            root.array("additional_rate_limits")?.objects().orEmpty().flatMap { windows(it.obj("rate_limit"), it.text("limit_name")) }
        val credits = root.obj("credits")?.let {
            // The unlimited flag takes precedence over any balance; a credits object with neither
            // yields no figure.
            if (it.bool("unlimited") == true) Value.Unlimited else it.number("balance")?.let { balance -> Value.Count(balance) }
        }
        val resets = sortResetCredits(
            root.array("reset_credits")?.objects().orEmpty().mapNotNull { item ->
                item.text("id")?.let { ResetCredit(it, item.number("expires_at")?.let { s -> (s * 1000).toLong() }) }
            },
        )
        return Fetched(
            UsageSnapshot(
                windows = windows,
                figures = listOfNotNull(
                    credits?.let { UsageFigure(label(R.string.credits), it) },
                    resets.takeIf { it.isNotEmpty() }?.let { UsageFigure(label(R.string.codex_reset_credits), Value.Count(it.size.toDouble())) },
                ),
                details = resets.map {
                    // Each credit gets its own detail, in sorted order, showing either its expiry
                    // date or a no-expiry label.
                    val expiry = it.expiresAt?.let { ms -> label(R.string.codex_expires, Value.Date(ms)) } ?: label(R.string.codex_does_not_expire)
                    UsageFigure(label(R.string.codex_reset_credit), Value.Text(expiry))
                },
                plan = root.text("plan_type")?.replaceFirstChar { it.uppercase() },
            ),
            credentials,
        )
    }

    /** A limit's primary and secondary windows; a per-model limit is titled with its [name]. */
    private fun windows(limit: JSONObject?, name: String?): List<UsageWindow> =
        listOfNotNull(limit?.obj("primary_window"), limit?.obj("secondary_window")).mapNotNull { window ->
            val percent = window.number("used_percent") ?: return@mapNotNull null
            // A missing length becomes 0, which falls through to the session title.
            val seconds = window.number("limit_window_seconds")?.toLong() ?: 0
            // Seconds become epoch milliseconds, so 12.5 becomes 12500.
            val resetsAt = window.number("reset_at")?.let { (it * 1000).toLong() }
            // A window without `used_percent` is skipped, and a named limit's windows all share
            // that name.
            UsageWindow(name?.let { Label.Text(it) } ?: title(seconds), clampPercent(percent), resetsAt)
        }

    private fun title(seconds: Long): Label = when {
        // 18000 seconds is the five-hour window.
        seconds == 5 * 3600L -> label(R.string.window_5_hour)
        // The weekly check comes before the whole-day rule, so 604800 reads as weekly rather than
        // "7 day".
        seconds == 7 * 86400L -> label(R.string.window_weekly)
        // For example, 172800 gives 2 days and 86400 gives 1 day.
        seconds > 0 && seconds % 86400 == 0L -> label(R.string.codex_day_limit, seconds / 86400)
        // 7200 gives 2 hours, while 5400, or any zero or negative value, falls to the session
        // label.
        seconds > 0 && seconds % 3600 == 0L -> label(R.string.codex_hour_limit, seconds / 3600)
        else -> label(R.string.codex_session)
    }
}

/** A credit that resets the Codex limits once; [expiresAt] in epoch ms, null when it does not expire. */
data class ResetCredit(val id: String, val expiresAt: Long?)
