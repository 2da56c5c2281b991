// Stand-ins for the gateway sites: a New API site (self-hosted at a loopback base URL, or a fixed-base
// one such as PackyAPI or AICodeMirror under its own host) and a Sub2API gateway. Each keeps its tokens,
// users, limits and spend, changed by requests and by the test's own calls (`useTokens`, `spend`).
package org.galvivio.nowdex.stubs

import java.util.concurrent.ConcurrentHashMap

/** A limit and what was used of it (dollars, tokens or percent), with its reset time in epoch ms. */
class Meter(val limit: Double, var used: Double = 0.0, var resetAt: Long? = null) {
    val percent: Double get() = if (limit > 0) used * 100 / limit else 0.0
}

/** Keys (or tokens) to accounts; a request whose key is not among them is refused with 401. */
abstract class KeyedStandIn<A : Any> {
    val accounts = ConcurrentHashMap<String, A>()

    /** The key a request carries: its bearer token. */
    protected open fun keyOf(call: StubCall): String? = call.bearer

    /** Set to answer every request with a firewall's challenge page. */
    @Volatile var blocked = false

    protected fun UsageServer.answer(host: String, method: String, path: String, handler: (StubCall, A) -> StubReply) =
        route(host, method, path) { call ->
            val account = keyOf(call)?.let { accounts[it] }
            when {
                blocked -> StubReply.blockPage()
                account == null -> StubReply.unauthorized()
                else -> synchronized(account) { handler(call, account) }
            }
        }
}

class NewApiSite(server: UsageServer, host: String = "") : KeyedStandIn<NewApiSite.Token>() {
    var name: String? = "Demo Gateway"
    var quotaPerUnit = 500_000.0
    var displayType = "USD"
    var exchangeRate: Double? = null
    var customSymbol: String? = null

    /** Quota in the site's units ([quotaPerUnit] per dollar); [expiresAt] in seconds, 0 for never. */
    class Token(var granted: Double, var used: Double = 0.0, var unlimited: Boolean = false, var expiresAt: Long = 0, val user: User? = null)
    class User(val id: Long, var quota: Double, var usedQuota: Double = 0.0, var requestCount: Int = 0)

    /** Access tokens (the personal ones sent with `New-Api-User`) to their users. */
    val users = ConcurrentHashMap<String, User>()

    fun token(key: String, granted: Double, user: User? = null) = Token(granted, user = user).also { accounts[key] = it }
    fun user(accessToken: String, id: Long, quota: Double) = User(id, quota).also { users[accessToken] = it }

    /** A request made with [key] that costs [quota] units: the token's and its user's spend grow. */
    fun useTokens(key: String, quota: Double) {
        val token = accounts.getValue(key)
        synchronized(token) {
            token.used += quota
            token.user?.apply { this.quota -= quota; usedQuota += quota; requestCount++ }
        }
    }

    init {
        server.route(host, "GET", "/api/status") {
            if (blocked) return@route StubReply.blockPage()
            StubReply.json(
                mapOf(
                    "success" to true, "message" to "",
                    "data" to mapOf(
                        "system_name" to name, "quota_per_unit" to quotaPerUnit,
                        "quota_display_type" to displayType, "display_in_currency" to (displayType != "TOKENS"),
                        "usd_exchange_rate" to exchangeRate.takeIf { displayType == "CNY" },
                        "custom_currency_exchange_rate" to exchangeRate.takeIf { displayType == "CUSTOM" },
                        "custom_currency_symbol" to customSymbol,
                    ),
                ),
            )
        }
        server.answer(host, "GET", "/api/usage/token") { _, t ->
            StubReply.json(
                mapOf(
                    "code" to true, "message" to "ok",
                    "data" to mapOf(
                        "object" to "token_usage", "total_granted" to t.granted, "total_used" to t.used,
                        "total_available" to t.granted - t.used, "unlimited_quota" to t.unlimited, "expires_at" to t.expiresAt,
                        "user_quota" to t.user?.let { mapOf("total_available" to it.quota, "total_used" to it.usedQuota) },
                    ),
                ),
            )
        }
        server.route(host, "GET", "/api/user/self") { call ->
            val user = call.bearer?.let { users[it] }
            when {
                blocked -> StubReply.blockPage()
                // A site such as AICodeMirror reads the user from the token alone; a sent New-Api-User must match.
                user == null || call.headers["new-api-user"].let { it != null && it != user.id.toString() } ->
                    StubReply.json(mapOf("success" to false, "message" to "access token invalid or New-Api-User mismatch"), 401)
                else -> StubReply.json(
                    mapOf(
                        "success" to true, "message" to "",
                        "data" to mapOf("id" to user.id, "quota" to user.quota, "used_quota" to user.usedQuota, "request_count" to user.requestCount),
                    ),
                )
            }
        }
    }
}

class Sub2ApiSite(server: UsageServer, host: String = "") : KeyedStandIn<Sub2ApiSite.Key>() {
    var siteName: String? = "Demo Relay"

    /** Dollar limits per period (null: none), what was used of them, and the plan. */
    class Subscription(
        val planName: String, val daily: Double? = null, val weekly: Double? = null, val monthly: Double? = null,
        var weeklyWindowStart: Long? = null, var expiresAt: Long? = null,
    ) {
        var dailyUsed = 0.0
        var weeklyUsed = 0.0
        var monthlyUsed = 0.0
    }

    /** A key with its owner's [balance], an optional key quota ([quotaLimit] 0 = none) and windows by name ("5h", "1d", "7d"). */
    class Key(
        var balance: Double = 0.0, val quotaLimit: Double = 0.0, var expiresAt: Long? = null,
        val windows: MutableMap<String, Meter> = mutableMapOf(), val subscription: Subscription? = null,
    ) {
        var quotaUsed = 0.0
        var requests = 0
        var cost = 0.0
    }

    fun key(key: String, value: Key) = value.also { accounts[key] = it }

    /** A request made with [key] that costs [usd]: the key's spend, windows and subscription grow, the balance falls. */
    fun spend(key: String, usd: Double) {
        val k = accounts.getValue(key)
        synchronized(k) {
            k.requests++
            k.cost += usd
            k.quotaUsed += usd
            k.windows.values.forEach { it.used += usd }
            val sub = k.subscription
            if (sub == null) k.balance -= usd
            else sub.apply { dailyUsed += usd; weeklyUsed += usd; monthlyUsed += usd }
        }
    }

    init {
        server.route(host, "GET", "/api/v1/settings/public") {
            StubReply.json(mapOf("code" to 0, "message" to "success", "data" to mapOf("site_name" to siteName)))
        }
        server.answer(host, "GET", "/v1/usage") { _, k ->
            val sub = k.subscription
            val limited = sub != null && listOfNotNull(sub.daily, sub.weekly, sub.monthly).isNotEmpty()
            StubReply.json(
                mapOf(
                    "isValid" to true,
                    "mode" to if (sub != null) "subscription" else if (k.quotaLimit > 0) "quota_limited" else "unrestricted",
                    "planName" to sub?.planName,
                    "unit" to "USD",
                    "remaining" to when {
                        sub != null && !limited -> -1.0
                        k.quotaLimit > 0 -> maxOf(k.quotaLimit - k.quotaUsed, 0.0)
                        else -> k.balance
                    },
                    "balance" to k.balance.takeIf { sub == null },
                    "expires_at" to Json.iso(k.expiresAt),
                    "usage" to mapOf("total" to mapOf("requests" to k.requests, "cost" to k.cost, "actual_cost" to k.cost)),
                    "quota" to if (k.quotaLimit > 0) mapOf("limit" to k.quotaLimit, "used" to k.quotaUsed, "remaining" to maxOf(k.quotaLimit - k.quotaUsed, 0.0)) else null,
                    "rate_limits" to k.windows.map { (name, w) ->
                        mapOf("window" to name, "limit" to w.limit, "used" to w.used, "remaining" to maxOf(w.limit - w.used, 0.0), "reset_at" to Json.iso(w.resetAt))
                    },
                    "subscription" to sub?.let {
                        mapOf(
                            "daily_limit_usd" to it.daily, "daily_usage_usd" to it.dailyUsed,
                            "weekly_limit_usd" to it.weekly, "weekly_usage_usd" to it.weeklyUsed,
                            "monthly_limit_usd" to it.monthly, "monthly_usage_usd" to it.monthlyUsed,
                            "weekly_window_start" to Json.iso(it.weeklyWindowStart), "expires_at" to Json.iso(it.expiresAt),
                        )
                    },
                ),
            )
        }
    }
}
