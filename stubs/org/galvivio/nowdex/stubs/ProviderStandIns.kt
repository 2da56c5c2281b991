// Stand-ins for the usage and balance endpoints of Ollama, OpenCode Go, Cline, Command Code, Droid
// (Factory), Cursor, GLM (Z.ai / BigModel) and Codex (ChatGPT, signed in through [SignInStandIn]). Each answers
// from the accounts it keeps, in the shape the app's parser reads; `spend`/`use` calls change that state as real traffic would.
package org.galvivio.nowdex.stubs

/** Ollama: `GET /api/balance` (current credit plans, or the legacy session/weekly percentages). */
class OllamaStandIn(server: UsageServer, host: String = "ollama.com") : KeyedStandIn<OllamaStandIn.Account>() {
    class Account(
        var allowance: Double? = null, var included: Double? = null, var periodFrom: Long? = null, var periodUntil: Long? = null,
        var session: Meter? = null, var weekly: Meter? = null, var purchased: Double? = null,
    )

    /** Spends [usd] from the included credits first, then the purchased ones, and [usd] percent of the legacy windows. */
    fun spend(key: String, usd: Double) = accounts.getValue(key).run {
        synchronized(this) {
            val fromIncluded = minOf(usd, included ?: 0.0)
            included = included?.minus(fromIncluded)
            purchased = purchased?.minus(usd - fromIncluded)
            session?.let { it.used += usd }
            weekly?.let { it.used += usd }
        }
    }

    init {
        server.answer(host, "GET", "/api/balance") { _, a ->
            val legacy = mapOf("session" to a.session, "weekly" to a.weekly).filterValues { it != null }.mapValues { (_, m) ->
                mapOf("remaining_percent" to maxOf(100 - m!!.percent, 0.0), "resets_at" to Json.iso(m.resetAt))
            }
            val included = legacy + mapOf(
                "balance_usd" to a.included, "allowance_usd" to a.allowance,
                "period" to a.periodUntil?.let { mapOf("from" to Json.iso(a.periodFrom), "until" to Json.iso(it)) },
            )
            StubReply.json(
                mapOf(
                    "included" to included.takeIf { m -> m.values.any { it != null } },
                    "purchased" to a.purchased?.let { mapOf("balance_usd" to it) },
                ),
            )
        }
    }
}

/** OpenCode Go: `GET /zen/go/v1/usage`, dollar windows "rolling", "weekly", "monthly" reported as percentages. */
class OpenCodeGoStandIn(server: UsageServer, host: String = "opencode.ai") : KeyedStandIn<OpenCodeGoStandIn.Account>() {
    class Account(var subscribed: Boolean = true, val windows: MutableMap<String, Meter> = mutableMapOf())

    fun spend(key: String, usd: Double) = accounts.getValue(key).run { synchronized(this) { windows.values.forEach { it.used += usd } } }

    init {
        server.answer(host, "GET", "/zen/go/v1/usage") { _, a ->
            if (!a.subscribed) return@answer StubReply.json(
                mapOf("type" to "error", "error" to mapOf("type" to "EntitlementError", "message" to "No active OpenCode Go subscription")), 403,
            )
            StubReply.json(mapOf("usage" to a.windows.mapValues { (_, m) -> mapOf("percent" to m.percent, "resetsAt" to Json.iso(m.resetAt)) }))
        }
    }
}

/** Cline: ClinePass limits, the user (with its organizations) and the user's or active organization's balance. */
class ClineStandIn(server: UsageServer, host: String = "api.cline.bot") : KeyedStandIn<ClineStandIn.Account>() {
    class Organization(val id: String, val name: String, var balance: Double)

    /** [limits] by window ("5h", "weekly", "monthly"); empty without a ClinePass. */
    class Account(val userId: String, var balance: Double, val organization: Organization? = null, val limits: MutableMap<String, Meter> = mutableMapOf())

    /** Set to make the limits endpoint fail with 500. */
    @Volatile var limitsDown = false

    fun spend(key: String, usd: Double) = accounts.getValue(key).run {
        synchronized(this) {
            if (organization != null) organization.balance -= usd else balance -= usd
            limits.values.forEach { it.used += usd }
        }
    }

    init {
        server.answer(host, "GET", "/api/v1/users/me/plan/usage-limits") { _, a ->
            if (limitsDown) return@answer StubReply.json(mapOf("success" to false, "error" to "internal error"), 500)
            StubReply.json(
                mapOf(
                    "success" to true,
                    "data" to mapOf("limits" to a.limits.map { (name, m) -> mapOf("window" to name, "used" to m.used, "limit" to m.limit, "resetsAt" to Json.iso(m.resetAt)) }),
                ),
            )
        }
        server.answer(host, "GET", "/api/v1/users/me") { _, a ->
            val orgs = listOfNotNull(a.organization).map { mapOf("organizationId" to it.id, "name" to it.name, "active" to true) }
            StubReply.json(mapOf("success" to true, "data" to mapOf("id" to a.userId, "organizations" to orgs)))
        }
        server.answer(host, "GET", "/api/v1/users/{id}/balance") { call, a ->
            if (call.params["id"] != a.userId) return@answer StubReply.json(mapOf("success" to false, "error" to "forbidden"), 403)
            StubReply.json(mapOf("success" to true, "data" to mapOf("balance" to a.balance, "userId" to a.userId)))
        }
        server.answer(host, "GET", "/api/v1/organizations/{id}/balance") { call, a ->
            val org = a.organization?.takeIf { it.id == call.params["id"] }
                ?: return@answer StubReply.json(mapOf("success" to false, "error" to "forbidden"), 403)
            StubReply.json(mapOf("success" to true, "data" to mapOf("balance" to org.balance, "organizationId" to org.id)))
        }
    }
}

/** Command Code: `GET /alpha/billing/credits` and `/alpha/billing/subscriptions`. */
class CommandCodeStandIn(server: UsageServer, host: String = "api.commandcode.ai") : KeyedStandIn<CommandCodeStandIn.Account>() {
    class Subscription(val planId: String, var status: String = "active", var periodEnd: Long? = null)
    class Account(
        var monthly: Double, var purchased: Double = 0.0, var free: Double = 0.0,
        val fiveHour: Meter? = null, val weekly: Meter? = null, var subscription: Subscription? = null,
    )

    /** Set to make the subscriptions endpoint fail with 503. */
    @Volatile var subscriptionsDown = false

    fun spend(key: String, usd: Double) = accounts.getValue(key).run {
        synchronized(this) {
            val fromMonthly = minOf(usd, monthly)
            monthly -= fromMonthly
            purchased -= usd - fromMonthly
            listOfNotNull(fiveHour, weekly).forEach { it.used += usd }
        }
    }

    init {
        server.answer(host, "GET", "/alpha/billing/credits") { _, a ->
            fun window(m: Meter?) = m?.let { mapOf("used" to it.used, "cap" to it.limit, "exceeded" to (it.used >= it.limit), "resetAt" to it.resetAt) }
            StubReply.json(
                mapOf(
                    "credits" to mapOf("monthlyCredits" to a.monthly, "purchasedCredits" to a.purchased, "freeCredits" to a.free),
                    "windowLimits" to mapOf("fiveHour" to window(a.fiveHour), "weekly" to window(a.weekly)),
                ),
            )
        }
        server.answer(host, "GET", "/alpha/billing/subscriptions") { _, a ->
            if (subscriptionsDown) return@answer StubReply.json(mapOf("error" to "unavailable"), 503)
            val sub = a.subscription
            StubReply.json(
                mapOf(
                    "success" to true,
                    "data" to (sub?.let { mapOf("status" to it.status, "planId" to it.planId, "currentPeriodEnd" to Json.iso(it.periodEnd)) } ?: Json.Raw("null")),
                ),
            )
        }
    }
}

/** Droid (Factory): the profile, the plan's limits and the organization's token usage. */
class DroidStandIn(server: UsageServer, host: String = "app.factory.ai") : KeyedStandIn<DroidStandIn.Account>() {
    /** [limits] by name ("core_5h", "core_weekly", "core_monthly"), empty on a token plan; pools in tokens. */
    class Account(
        val userId: String, var planName: String? = null, val limits: MutableMap<String, Meter> = mutableMapOf(),
        val standard: Meter? = null, val premium: Meter? = null, var periodStart: Long? = null,
    )

    /** Set to make the profile endpoint fail with 500. */
    @Volatile var profileDown = false

    fun useTokens(key: String, tokens: Double, premium: Boolean = false) = accounts.getValue(key).run {
        synchronized(this) {
            (if (premium) this.premium else standard)?.let { it.used += tokens }
            limits.values.forEach { it.used += tokens }
        }
    }

    init {
        server.answer(host, "GET", "/api/app/auth/me") { _, a ->
            if (profileDown) return@answer StubReply.json(mapOf("error" to "internal error"), 500)
            StubReply.json(mapOf("user" to mapOf("id" to a.userId), "organization" to mapOf("subscription" to mapOf("planName" to a.planName))))
        }
        server.answer(host, "GET", "/api/billing/limits") { _, a ->
            StubReply.json(mapOf("limits" to a.limits.map { (name, m) -> mapOf("name" to name, "used" to m.used, "limit" to m.limit, "resetsAt" to m.resetAt) }))
        }
        server.answer(host, "GET", "/api/organization/subscription/usage") { call, a ->
            fun pool(m: Meter?) = m?.let {
                mapOf("orgTotalTokensUsed" to it.used, "totalAllowance" to it.limit, "userTokens" to it.used.takeIf { call.query["userId"] == a.userId })
            }
            StubReply.json(
                mapOf(
                    "usage" to mapOf(
                        "startDate" to a.periodStart, "endDate" to (a.standard ?: a.premium)?.resetAt,
                        "standard" to pool(a.standard), "premium" to pool(a.premium),
                    ),
                ),
            )
        }
    }
}

/** Cursor: the current period's plan usage and the Bugbot quota (dashboard RPCs, JSON over POST). */
class CursorStandIn(server: UsageServer, host: String = "api2.cursor.sh") : KeyedStandIn<CursorStandIn.Account>() {
    /** [included] and [onDemand] in cents (resetting with [included]); [auto] in percent; [bot] in reviews. */
    class Account(val included: Meter, val auto: Meter = Meter(100.0), val onDemand: Meter? = null, var cycleStart: Long = 0, val bot: Meter? = null)

    /** Spends [cents] of the included usage, past its limit from the on-demand budget; Auto's share grows alike. */
    fun spend(key: String, cents: Double) = accounts.getValue(key).run {
        synchronized(this) {
            val fromIncluded = minOf(cents, maxOf(included.limit - included.used, 0.0))
            included.used += fromIncluded
            onDemand?.let { it.used += cents - fromIncluded }
            auto.used += cents * 100 / included.limit
        }
    }

    init {
        server.answer(host, "POST", "/aiserver.v1.DashboardService/GetCurrentPeriodUsage") { _, a ->
            StubReply.json(
                mapOf(
                    "billingCycleStart" to a.cycleStart.toString(), "billingCycleEnd" to a.included.resetAt?.toString(),
                    "planUsage" to mapOf(
                        "includedSpend" to a.included.used, "limit" to a.included.limit,
                        "remaining" to maxOf(a.included.limit - a.included.used, 0.0), "autoPercentUsed" to a.auto.percent,
                    ),
                    "spendLimitUsage" to a.onDemand?.let { mapOf("individualUsed" to it.used, "individualLimit" to it.limit) },
                    "enabled" to true,
                ),
            )
        }
        server.answer(host, "POST", "/aiserver.v1.DashboardService/GetBugbotUsage") { _, a ->
            StubReply.json(a.bot?.let { mapOf("used" to it.used, "limit" to it.limit, "resetsAt" to it.resetAt?.toString()) } ?: emptyMap<String, Any>())
        }
    }
}

/** GLM Coding Plan on Z.ai (global) and BigModel (China): quota limits and the account balance. */
class GlmStandIn(server: UsageServer, hosts: List<String> = listOf("api.z.ai", "open.bigmodel.cn")) : KeyedStandIn<GlmStandIn.Account>() {
    /** [type] "TOKENS_LIMIT" or "TIME_LIMIT"; [unit] 3 hours, 6 weeks, 5 months; [number] of units. */
    class Limit(val type: String, val unit: Int, val number: Int, val meter: Meter)
    class Account(var level: String = "pro", val limits: List<Limit> = emptyList(), var balance: Double? = null)

    /** The key may come with or without the Bearer prefix. */
    override fun keyOf(call: StubCall): String? = call.bearer ?: call.headers["authorization"]

    fun useTokens(key: String, tokens: Double) = accounts.getValue(key).run {
        synchronized(this) { limits.filter { it.type == "TOKENS_LIMIT" }.forEach { it.meter.used += tokens } }
    }

    init {
        for (host in hosts) {
            server.answer(host, "GET", "/api/monitor/usage/quota/limit") { _, a ->
                val limits = a.limits.map {
                    mapOf(
                        "type" to it.type, "unit" to it.unit, "number" to it.number, "usage" to it.meter.limit,
                        "currentValue" to it.meter.used, "remaining" to maxOf(it.meter.limit - it.meter.used, 0.0),
                        "percentage" to it.meter.percent.toInt(), "nextResetTime" to it.meter.resetAt,
                    )
                }
                StubReply.json(mapOf("code" to 200, "msg" to "Operation successful", "success" to true, "data" to mapOf("limits" to limits, "level" to a.level)))
            }
            server.answer(host, "GET", "/api/biz/account/query-customer-account-report") { _, a ->
                val balance = a.balance ?: return@answer StubReply.json(mapOf("code" to 404, "msg" to "no account", "success" to false), 404)
                StubReply.json(mapOf("code" to 200, "success" to true, "data" to mapOf("availableBalance" to balance, "totalBalance" to balance)))
            }
        }
    }
}

/** Codex: the ChatGPT account's usage (`GET /backend-api/wham/usage`), keyed by the user its sign-in token belongs to. */
class CodexStandIn(server: UsageServer, signIn: SignInStandIn, host: String = "chatgpt.com") : SignedInStandIn<CodexStandIn.Account>(signIn) {
    /** A rate-limit window of [seconds] with its used percent (the meter's limit is 100). */
    class Window(val seconds: Long, val meter: Meter)

    /** Reset credits as id to expiry (epoch ms, null: none). */
    class Account(
        var planType: String = "plus", val accountId: String? = null, val primary: Window? = null, val secondary: Window? = null,
        val additional: MutableMap<String, Window> = mutableMapOf(), var credits: Double? = null,
        val resetCredits: MutableMap<String, Long?> = mutableMapOf(),
    )

    /** [use] takes percent of every window. */
    override fun meters(account: Account) = (listOfNotNull(account.primary, account.secondary) + account.additional.values).map { it.meter }

    init {
        server.answer(host, "GET", "/backend-api/wham/usage") { call, a ->
            if (a.accountId != null && call.headers["chatgpt-account-id"] != a.accountId) return@answer StubReply.unauthorized("account mismatch")
            fun window(w: Window?) = w?.let {
                val resetAt = it.meter.resetAt ?: 0
                mapOf(
                    "used_percent" to it.meter.percent, "limit_window_seconds" to it.seconds,
                    "reset_after_seconds" to maxOf((resetAt - System.currentTimeMillis()) / 1000, 0), "reset_at" to resetAt / 1000,
                )
            }
            fun limit(primary: Window?, secondary: Window?) = mapOf(
                "allowed" to true, "limit_reached" to listOfNotNull(primary, secondary).any { it.meter.percent >= 100 },
                "primary_window" to window(primary), "secondary_window" to window(secondary),
            )
            StubReply.json(
                mapOf(
                    "plan_type" to a.planType,
                    "rate_limit" to limit(a.primary, a.secondary),
                    "additional_rate_limits" to a.additional.map { (name, w) -> mapOf("limit_name" to name, "rate_limit" to limit(w, null)) },
                    "credits" to a.credits?.let { mapOf("has_credits" to (it > 0), "unlimited" to false, "balance" to it.toString()) },
                    "reset_credits" to a.resetCredits.map { (id, expires) -> mapOf("id" to id, "expires_at" to (expires?.div(1000) ?: Json.Raw("null"))) },
                ),
            )
        }
    }
}
