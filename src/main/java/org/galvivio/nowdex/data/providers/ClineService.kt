/*
 * Gathers a Cline account's usage by querying the quota-limits endpoint and the credits path
 * concurrently and folding whatever succeeded into one UsageSnapshot. Quota windows come from
 * parseLimits. Credits come from fetchCredits, which chains two GETs: the user record first, then
 * the balance of the active organization or of the user. Every request goes through send, which
 * turns HTTP failures and a `success: false` body into ProviderError values and unwraps `data`.
 */
package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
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
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd

/**
 * Cline usage from two **independent** endpoints:
 *
 *  - `/plan/usage-limits` → the ClinePass quota limits.
 *  - the credits endpoint → the credit balance and organization.
 *
 * Each runs via `runCatching`, so one failing endpoint never masks the other; only when
 * both fail is the error surfaced.
 */
object ClineService : UsageService {

    override suspend fun fetch(credentials: Credentials): Fetched {
        // The key is rejected before any request is made.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return coroutineScope {
            // Both async blocks start at once inside coroutineScope, and both results are awaited
            // before either is inspected.
            val limits = async {
                runCatching { parseLimits(send("https://api.cline.bot/api/v1/users/me/plan/usage-limits", credentials.key)) }
            }
            val credits = async { runCatching { fetchCredits(credentials.key) } }
            val limitsResult = limits.await()
            val creditsResult = credits.await()

            val limitsErr = limitsResult.exceptionOrNull()
            val creditsErr = creditsResult.exceptionOrNull()
            if (limitsErr != null && creditsErr != null) {
                // When both fail, Unauthorized wins if either endpoint reported it, so limits
                // Server(500) with credits Unauthorized throws Unauthorized; otherwise the limits
                // error is thrown.
                throw if (limitsErr == ProviderError.Unauthorized || creditsErr == ProviderError.Unauthorized) {
                    ProviderError.Unauthorized
                } else {
                    limitsErr
                }
            }

            // A part that failed contributes nothing: no windows, or no credits figure and no
            // organization detail.
            val snapshot = UsageSnapshot(
                windows = limitsResult.getOrNull().orEmpty(),
                figures = listOfNotNull(
                    creditsResult.getOrNull()?.let {
                        // The dollar balance is shown as a currency figure under a fixed,
                        // untranslated label.
                        UsageFigure(Label.Text("Credits"), usd(it.dollars))
                    }
                ),
                details = listOfNotNull(
                    creditsResult.getOrNull()?.organizationName?.let {
                        // Only present when fetchCredits found an active organization carrying a
                        // name.
                        UsageFigure(label(R.string.organization), Value.Text(Label.Text(it)))
                    }
                ),
                plan = limitsResult.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { "ClinePass" },
            )
            // The credentials are returned unchanged.
            Fetched(snapshot, credentials)
        }
    }

    /**
     * Base for the credits calls; the limits URL spells the same prefix out in full.
     */
    private const val API = "https://api.cline.bot/api/v1"

    private class Credits(val dollars: Double, val organizationName: String?)

    /** A GET with the key as a bearer; returns the reply's `data` object. */
    private suspend fun send(url: String, key: String): JSONObject {
        val reply = Http.request(url, bearer(key))
        /**
         * The block-page check comes before the status checks, so a blocked 401 reply reports
         * BlockedBySite rather than Unauthorized.
         */
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        /**
         * An explicit `success: false` is treated as invalid even on a 2xx status; a missing flag
         * passes.
         */
        if (bool(root, "success") == false) throw ProviderError.InvalidResponse
        return root.obj("data") ?: throw ProviderError.InvalidResponse
    }

    /** The ClinePass windows with a positive limit, in dollars; an account without the pass has none. */
    private fun parseLimits(data: JSONObject): List<UsageWindow> =
        data.array("limits")?.objects().orEmpty().mapNotNull { item ->
            val title = when (item.text("window")) {
                "5h" -> R.string.window_5_hour
                "weekly" -> R.string.window_weekly
                "monthly" -> R.string.window_monthly
                else -> return@mapNotNull null
            }
            // A missing, zero or negative limit drops the window, which also keeps the division
            // below from using zero.
            val limit = item.number("limit")?.takeIf { it > 0 } ?: return@mapNotNull null
            // A missing `used` counts as 0 and negatives are raised to 0; used 2.5 of limit 10
            // gives 25 percent.
            val used = (item.number("used") ?: 0.0).coerceAtLeast(0.0)
            UsageWindow(label(title), clampPercent(used * 100 / limit), item.opt("resetsAt").isoDate(), usd(used), usd(limit))
        }

    /** The active organization's balance when the user works in one, otherwise the user's own. */
    private suspend fun fetchCredits(key: String): Credits {
        // The user record supplies both the organization list and the fallback user id.
        val me = send("$API/users/me", key)
        // Only the first organization flagged active is used.
        val organization = me.array("organizations")?.objects()?.firstOrNull { it.bool("active") == true }
        // Without an active organization or its id, the user's balance is read, and a user record
        // without an id fails as InvalidResponse.
        val url = organization?.text("organizationId")?.let { "$API/organizations/$it/balance" }
            ?: "$API/users/${me.text("id") ?: throw ProviderError.InvalidResponse}/balance"
        // A balance reply without a numeric `balance` fails the whole credits part.
        val balance = send(url, key).number("balance") ?: throw ProviderError.InvalidResponse
        // The organization name stays null when the user's own balance was used.
        return Credits(balance, organization?.text("name"))
    }
}
