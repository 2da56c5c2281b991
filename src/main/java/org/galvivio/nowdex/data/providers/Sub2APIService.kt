/*
 * Reads usage from Sub2API gateways. connect normalizes the base URL and checks the key, makes one
 * best-effort call for the gateway's public site name, stores that name in the credentials state,
 * and then delegates to fetch. fetch calls /v1/usage with the key as a bearer token, maps HTTP
 * failures to ProviderError values, and passes the JSON body to parseUsage. parseUsage builds a
 * GatewayUsage from the balance, key quota, rate-limit windows and subscription limits. The site
 * name passes between calls only through credentials.state, so fetch shows it only for credentials
 * that came back from connect; otherwise it falls back to the host.
 */
package org.galvivio.nowdex.data.providers

import java.util.Locale
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text

/**
 * Sub2API gateways. Usage is read from `GET /v1/usage` with the key sent as a bearer token.
 */
object Sub2APIService : UsageService {
    /**
     * Key under which connect stores the site name in Credentials.state and fetch reads it back.
     */
    private const val SITE_NAME = "sub2api.siteName"

    override fun isValid(credentials: Credentials): Boolean =
        GatewayUrls.normalize(credentials.baseUrl) != null && isPlainKey(credentials.key)

    override fun keyUrl(credentials: Credentials): String? =
        GatewayUrls.normalize(credentials.baseUrl)?.let { "$it/keys" }

    override suspend fun connect(credentials: Credentials): Fetched {
        val base = GatewayUrls.normalize(credentials.baseUrl)
            ?: throw ProviderError.InvalidBaseUrl
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey

        // A failed lookup never blocks connecting; the state then becomes an empty map.
        val siteName = siteName(base)
        // The normalized base replaces what was entered, so later fetch calls start from the same
        // URL.
        val prepared = credentials.copy(
            baseUrl = base,
            state = siteName?.let { mapOf(SITE_NAME to it) }.orEmpty(),
        )
        return fetch(prepared)
    }

    override suspend fun fetch(credentials: Credentials): Fetched {
        val base = GatewayUrls.normalize(credentials.baseUrl)
            ?: throw ProviderError.InvalidBaseUrl
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val response = Http.request(
            url = "$base/v1/usage",
            headers = bearer(credentials.key),
            maxBytes = 2 * 1024 * 1024,
        )
        // Order matters: the block-page check comes first, so a blocked 403 reports BlockedBySite
        // rather than Unauthorized. A successful response that is not JSON is treated as not being
        // Sub2API.
        when {
            !response.isSuccess && response.isBlockPage -> throw ProviderError.BlockedBySite
            response.status == 401 || response.status == 403 -> throw ProviderError.Unauthorized
            response.status == 404 -> throw ProviderError.NotSub2Api
            !response.isSuccess -> throw ProviderError.Server(response.status)
            !response.isJson -> throw ProviderError.NotSub2Api
        }

        val siteName = credentials.state[SITE_NAME]
        val usage = parseUsage(response.body, GatewaySite(siteName, 1.0))
        return Fetched(
            snapshot = usage.snapshot(),
            credentials = credentials,
            siteName = siteName ?: GatewayUrls.host(base),
        )
    }

    // Public display name of the gateway; any failure yields null.
    private suspend fun siteName(base: String): String? = runCatching {
        // A failure here only loses the display name, so this call uses its own 10-second timeout.
        val response = Http.request(
            url = "$base/api/v1/settings/public",
            headers = mapOf("Accept" to "application/json", "User-Agent" to "Nowdex"),
            timeoutMillis = 10_000,
        )
        if (!response.isSuccess) null
        else jsonObject(response.body)?.let { obj(it, "data") }?.let { text(it, "site_name") }
    }.getOrNull()

    fun parseUsage(body: String, site: GatewaySite): GatewayUsage {
        val root = jsonObject(body) ?: throw ProviderError.InvalidResponse
        // An explicit isValid of false means the key was rejected. A body with neither isValid nor
        // mode is not this API, unless it carries error, which is read as an auth failure.
        if (bool(root, "isValid") == false) throw ProviderError.Unauthorized
        if (!root.has("isValid") && !root.has("mode")) {
            if (root.has("error")) throw ProviderError.Unauthorized
            throw ProviderError.NotSub2Api
        }

        val total = obj(root, "usage")?.let { obj(it, "total") }
        // actual_cost takes precedence over cost when both are present.
        val spend = total?.let { number(it, "actual_cost") ?: number(it, "cost") }
        // Negative counts clamp to 0, and toInt truncates, so 12.7 becomes 12.
        val requestCount = total?.let { number(it, "requests") }?.coerceAtLeast(0.0)?.toInt()
        val accountBalance = number(root, "balance")
            ?.let { GatewayUsage.Account(balanceUsd = it, spendUsd = (spend ?: 0.0).coerceAtLeast(0.0)) }
        var expiresAt = isoDate(root.opt("expires_at"))

        // A quota counts only with a positive limit. If remaining is absent, it is limit minus
        // used, floored at 0: limit 10 and used 12 give remaining 0.
        var apiKeyAllowance = obj(root, "quota")?.let { quota ->
            val limit = number(quota, "limit")?.takeIf { it > 0.0 }
                ?: return@let null
            val used = (number(quota, "used") ?: 0.0).coerceAtLeast(0.0)
            GatewayUsage.Key(
                usedUsd = used,
                remainingUsd = (number(quota, "remaining") ?: (limit - used).coerceAtLeast(0.0)),
                unlimited = false,
                expiresAt = expiresAt,
            )
        }

        // Window labels are lowercased, so "5H" matches. Unknown labels and non-positive limits
        // are dropped.
        val windows = array(root, "rate_limits")?.objects()?.mapNotNull { item ->
            val window = text(item, "window")?.lowercase(Locale.ROOT) ?: return@mapNotNull null
            val title = when (window) {
                "5h" -> R.string.window_5_hour
                "1d" -> R.string.window_daily
                "7d" -> R.string.window_weekly
                else -> return@mapNotNull null
            }
            val limit = number(item, "limit")?.takeIf { it > 0.0 }
                ?: return@mapNotNull null
            val used = (number(item, "used") ?: 0.0).coerceAtLeast(0.0)
            GatewayUsage.Window(
                title = title,
                usedUsd = used,
                limitUsd = limit,
                resetAt = isoDate(item.opt("reset_at")),
            )
        }.orEmpty().toMutableList()

        val subscription = obj(root, "subscription")?.also { value ->
            expiresAt = isoDate(value.opt("expires_at"))
            val weeklyStart = isoDate(value.opt("weekly_window_start"))
            // The weekly reset is the start plus 604,800,000 ms, which is seven days. The daily
            // and monthly windows get no reset time.
            val weeklyReset = weeklyStart?.plus(7L * 24 * 60 * 60 * 1000)
            listOf(
                Triple(R.string.window_daily, "daily", null),
                Triple(R.string.window_weekly, "weekly", weeklyReset),
                Triple(R.string.window_monthly, "monthly", null),
            ).forEach { (title, prefix, reset) ->
                val limit = number(value, "${prefix}_limit_usd")?.takeIf { it > 0.0 }
                    ?: return@forEach
                val used = (number(value, "${prefix}_usage_usd") ?: 0.0).coerceAtLeast(0.0)
                windows += GatewayUsage.Window(title, used, limit, reset)
            }
        }
        // planName is read only when a subscription object exists.
        val planName = subscription?.let { text(root, "planName") }

        // A subscription without any limited window reports remaining = -1 when it is unlimited.
        if (subscription != null && windows.isEmpty() &&
            number(root, "remaining") == -1.0
        ) {
            // This replaces any allowance built from quota.
            apiKeyAllowance = GatewayUsage.Key(
                usedUsd = 0.0,
                remainingUsd = 0.0,
                unlimited = true,
                expiresAt = null,
            )
        }

        // Shortest windows first.
        val windowOrder = listOf(
            R.string.window_5_hour,
            R.string.window_daily,
            R.string.window_weekly,
            R.string.window_monthly,
        )
        // sortBy is stable, so windows with the same title keep their order, with rate_limits
        // entries ahead of subscription ones.
        windows.sortBy { windowOrder.indexOf(it.title) }

        // A body that yields none of these four values carries no usage to show.
        if (accountBalance == null && apiKeyAllowance == null && windows.isEmpty() && planName == null) {
            throw ProviderError.InvalidResponse
        }

        // The expiry is reported here for subscriptions, or when there is neither a key allowance
        // nor a balance. Otherwise any top-level expiry is already attached to the key allowance.
        return GatewayUsage(
            site = site,
            key = apiKeyAllowance,
            account = accountBalance,
            requestCount = requestCount,
            windows = windows,
            planName = planName,
            allowanceExpiresAt = if (
                subscription != null || (apiKeyAllowance == null && accountBalance == null)
            ) expiresAt else null,
        )
    }
}
