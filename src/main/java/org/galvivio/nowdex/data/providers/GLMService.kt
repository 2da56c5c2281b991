/*
 * Reads a GLM Coding Plan's quota windows and account balance, taking the China or global host and
 * currency from credentials.region. fetch requests the balance in parallel, reads the quota limits
 * and maps each known limit to a UsageWindow. The balance, when it arrives, becomes the headline.
 * The fetch fails with NoSubscription only when there are neither windows nor a balance. Both
 * requests go through get, which also turns a reply marked success false into an Api error
 * carrying its code.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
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

/**
 * GLM Coding Plan on Z.ai (region "global", USD) or BigModel ("china", CNY): the plan's quota
 * windows, and the account balance when it can be read.
 */
object GLMService : UsageService {
    data class Balance(val amount: Double, val currency: String)

    /**
     * Any region other than exactly "china" uses the global host, key page and USD.
     */
    private fun china(credentials: Credentials) = credentials.region == "china"
    private fun base(credentials: Credentials) = if (china(credentials)) "https://open.bigmodel.cn" else "https://api.z.ai"

    override fun keyUrl(credentials: Credentials): String =
        if (china(credentials)) "https://open.bigmodel.cn/usercenter/proj-mgmt/apikeys" else "https://z.ai/manage-apikey/apikey-list"

    override suspend fun fetch(credentials: Credentials): Fetched = coroutineScope {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        // fetchUsageBalance returns null on any failure, so a failed balance request never fails
        // the fetch.
        val balance = async { fetchUsageBalance(credentials) }
        val data = get(credentials, "/api/monitor/usage/quota/limit")
        // Token windows of 5 hours (unit 3 = hours) and a week (unit 6), and the monthly tool calls (unit 5).
        val windows = data.array("limits")?.objects().orEmpty().mapNotNull { limit ->
            val title = when (limit.number("unit")?.toInt()) {
                // An hour-unit limit is kept only when its number is 5; any other number gives
                // null and the limit is skipped.
                3 -> R.string.window_5_hour.takeIf { limit.number("number")?.toInt() == 5 }
                6 -> R.string.window_weekly
                5 -> R.string.window_monthly
                else -> null
            } ?: return@mapNotNull null
            // A limit without a percentage is dropped.
            val percent = limit.number("percentage") ?: return@mapNotNull null
            // Only TIME_LIMIT entries show counts, with currentValue in the used position and
            // usage in the total position; other entries show only the percent.
            val counted = limit.text("type") == "TIME_LIMIT"
            UsageWindow(
                label(title), clampPercent(percent), limit.number("nextResetTime")?.toLong(),
                limit.number("currentValue")?.takeIf { counted }?.let { Value.Count(it) },
                limit.number("usage")?.takeIf { counted }?.let { Value.Count(it) },
            )
        }
        // The balance amount is turned into BigDecimal Money in the currency set by the region.
        val headline = balance.await()?.let { UsageFigure(label(R.string.balance), Value.Money(BigDecimal.valueOf(it.amount), it.currency)) }
        if (windows.isEmpty() && headline == null) throw ProviderError.NoSubscription
        // The level is shown with its first letter uppercased; e.g. pro becomes Pro.
        val plan = data.text("level")?.replaceFirstChar { it.uppercase() }
        Fetched(UsageSnapshot(windows = windows, headline = headline, plan = plan), credentials)
    }

    suspend fun fetchBalance(credentials: Credentials): Balance {
        val data = get(credentials, "/api/biz/account/query-customer-account-report")
        // A missing availableBalance is InvalidResponse; the currency comes from the region, not
        // from the reply.
        return Balance(data.number("availableBalance") ?: throw ProviderError.InvalidResponse, if (china(credentials)) "CNY" else "USD")
    }

    /** A GET with the key as a bearer; the `data` of a reply whose `success` is not false. */
    private suspend fun get(credentials: Credentials, path: String): JSONObject {
        val reply = Http.request(base(credentials) + path, bearer(credentials.key))
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // Only an explicit false fails, so a missing success field passes; an absent code becomes
        // 0.
        if (bool(root, "success") == false) throw ProviderError.Api(number(root, "code")?.toInt() ?: 0)
        // Callers receive only the data object, and a reply without one is InvalidResponse.
        return root.obj("data") ?: throw ProviderError.InvalidResponse
    }
}

/**
 * Any error from fetchBalance, Unauthorized included, becomes null.
 */
internal suspend fun fetchUsageBalance(credentials: Credentials): GLMService.Balance? = runCatching {
    GLMService.fetchBalance(credentials)
}.getOrNull()
