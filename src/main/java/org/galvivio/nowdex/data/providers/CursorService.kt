/*
 * Turns an access token into Cursor usage windows by calling two dashboard methods. fetch checks
 * the key, then usage starts the Bugbot request concurrently with the current-period request and
 * copies its window into the plan result. Both calls go through post, which turns block pages,
 * 401/403 and other failures into ProviderError and parses the JSON reply. A failure in either
 * call fails the whole fetch. Windows that are absent or lack a positive limit are dropped.
 */
package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.usd
import org.json.JSONObject

object CursorService : UsageService {
    /** Plan usage with the bot quota filled in; both are fetched concurrently. */
    suspend fun usage(accessToken: String?): Usage = coroutineScope {
        // Started first so the Bugbot request is in flight while planUsage runs; if planUsage
        // throws, coroutineScope cancels it.
        val bot = async { botQuota(accessToken) }
        val planQuota = planUsage(accessToken)
        planQuota.copy(bot = bot.await())
    }

    private const val DASHBOARD = "https://api2.cursor.sh/aiserver.v1.DashboardService"

    /** The period's windows: included usage, Auto, on-demand spend, and the Bugbot quota. */
    data class Usage(val included: UsageWindow?, val auto: UsageWindow?, val onDemand: UsageWindow?, val bot: UsageWindow? = null)

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val usage = usage(credentials.key)
        val windows = listOfNotNull(usage.included, usage.auto, usage.onDemand, usage.bot)
        /**
         * Every window can be null because of missing objects or zero limits, so an account with
         * none fails here instead of returning an empty snapshot.
         */
        if (windows.isEmpty()) throw ProviderError.Unavailable
        return Fetched(UsageSnapshot(windows = windows), credentials)
    }

    /** A dashboard call (JSON over POST, the access token as a bearer); the reply's object. */
    private suspend fun post(method: String, accessToken: String?): JSONObject {
        // Without a token an Accept header is sent in place of the bearer; Content-Type is added
        // either way because the body is an empty JSON object.
        val headers = (accessToken?.let { bearer(it) } ?: mapOf("Accept" to "application/json")) + ("Content-Type" to "application/json")
        val reply = Http.request("$DASHBOARD/$method", headers, "POST", "{}")
        // Checked before the status codes so a block page is reported as blocked even when it
        // arrives with 401 or 403.
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        return jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
    }

    /** Amounts come in cents; the billing cycle's end (epoch ms, as text) is when they reset. */
    private suspend fun planUsage(accessToken: String?): Usage {
        val root = post("GetCurrentPeriodUsage", accessToken)
        val plan = root.obj("planUsage") ?: throw ProviderError.InvalidResponse
        val resetsAt = root.number("billingCycleEnd")?.toLong()
        // Amounts are in cents: used 1500 with limit 2000 gives 75% and values of 15 and 20
        // dollars. A missing or non-positive limit gives no window, which also avoids dividing by
        // zero.
        fun dollars(used: Double?, limit: Double?, title: Int) = limit?.takeIf { it > 0 }?.let {
            val spent = (used ?: 0.0).coerceAtLeast(0.0)
            UsageWindow(label(title), clampPercent(spent * 100 / it), resetsAt, usd(spent / 100), usd(it / 100))
        }
        val onDemand = root.obj("spendLimitUsage")
        return Usage(
            included = dollars(plan.number("includedSpend"), plan.number("limit"), R.string.included_usage),
            auto = plan.number("autoPercentUsed")?.let { UsageWindow(Label.Text("Auto"), clampPercent(it), resetsAt) },
            onDemand = onDemand?.let { dollars(it.number("individualUsed"), it.number("individualLimit"), R.string.on_demand_usage) },
        )
    }

    /** Null when the account has no Bugbot quota. */
    private suspend fun botQuota(accessToken: String?): UsageWindow? {
        val root = post("GetBugbotUsage", accessToken)
        // A missing or zero limit means no quota, so null is returned before any division; these
        // amounts are plain counts, not dollars.
        val limit = root.number("limit")?.takeIf { it > 0 } ?: return null
        val used = (root.number("used") ?: 0.0).coerceAtLeast(0.0)
        return UsageWindow(Label.Text("Bugbot"), clampPercent(used * 100 / limit), root.number("resetsAt")?.toLong(), Value.Count(used), Value.Count(limit))
    }
}
