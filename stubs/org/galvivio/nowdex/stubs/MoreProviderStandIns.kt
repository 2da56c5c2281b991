// Stand-ins for the usage and balance endpoints of DeepSeek, OpenRouter, MiniMax and Qoder (keyed) and of
// Claude, Kimi, Grok, Antigravity, Muse Code and WorkBuddy (signed in through [SignInStandIn], accounts
// keyed by the signed-in user). Each answers from the accounts it keeps, in the shape the provider
// replies in; `spend`/`use` calls change that state as real traffic would.
package org.galvivio.nowdex.stubs

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A stand-in whose requests carry a sign-in access token; its accounts are keyed by user. */
abstract class SignedInStandIn<A : Any>(protected val signIn: SignInStandIn) : KeyedStandIn<A>() {
    override fun keyOf(call: StubCall): String? = signIn.userOf(call.bearer)

    /** Adds [amount] to every meter of [user]'s account. */
    fun use(user: String, amount: Double) = accounts.getValue(user).let { a -> synchronized(a) { meters(a).forEach { it.used += amount } } }

    protected abstract fun meters(account: A): List<Meter>
}

private fun decimal(value: Double) = String.format(Locale.ROOT, "%.2f", value)

/** DeepSeek: `GET /user/balance`, the granted and topped-up balance in one currency, as decimal strings. */
class DeepSeekStandIn(server: UsageServer) : KeyedStandIn<DeepSeekStandIn.Account>() {
    class Account(var granted: Double, var toppedUp: Double, val currency: String = "USD")

    /** Spends from the granted balance first. */
    fun spend(key: String, amount: Double) = accounts.getValue(key).run {
        synchronized(this) { val fromGranted = minOf(amount, granted); granted -= fromGranted; toppedUp -= amount - fromGranted }
    }

    init {
        server.answer("api.deepseek.com", "GET", "/user/balance") { _, a ->
            val total = a.granted + a.toppedUp
            StubReply.json(
                mapOf(
                    "is_available" to (total > 0),
                    "balance_infos" to listOf(
                        mapOf(
                            "currency" to a.currency, "total_balance" to decimal(total),
                            "granted_balance" to decimal(a.granted), "topped_up_balance" to decimal(a.toppedUp),
                        ),
                    ),
                ),
            )
        }
    }
}

/** OpenRouter: `GET /api/v1/credits`, readable with a management key only. */
class OpenRouterStandIn(server: UsageServer) : KeyedStandIn<OpenRouterStandIn.Account>() {
    class Account(val management: Boolean, var credits: Double, var usage: Double = 0.0)

    fun spend(key: String, usd: Double) = accounts.getValue(key).run { synchronized(this) { usage += usd } }

    init {
        server.answer("openrouter.ai", "GET", "/api/v1/credits") { _, a ->
            if (!a.management) StubReply.json(mapOf("error" to mapOf("code" to 403, "message" to "Only management keys can perform this operation")), 403)
            else StubReply.json(mapOf("data" to mapOf("total_credits" to a.credits, "total_usage" to a.usage)))
        }
    }
}

/**
 * MiniMax: `GET /v1/api/openplatform/coding_plan/remains` on the global and the China site. A key
 * works on its own site only; any other gets HTTP 200 with `base_resp.status_code` 1004.
 */
class MiniMaxStandIn(server: UsageServer) : KeyedStandIn<MiniMaxStandIn.Account>() {
    /** Prompts: [interval] is the 5-hour window, [weekly] the week; [china] picks the site. */
    class Account(val interval: Meter, val weekly: Meter, val china: Boolean = false)

    fun use(key: String, prompts: Double) = accounts.getValue(key).run { synchronized(this) { interval.used += prompts; weekly.used += prompts } }

    init {
        for ((host, china) in listOf("www.minimax.io" to false, "www.minimaxi.com" to true)) {
            server.route(host, "GET", "/v1/api/openplatform/coding_plan/remains") { call ->
                val a = call.bearer?.let { accounts[it] }?.takeIf { it.china == china }
                    ?: return@route StubReply.json(mapOf("base_resp" to mapOf("status_code" to 1004, "status_msg" to "cookie is missing, log in again")))
                synchronized(a) {
                    val end = a.interval.resetAt ?: 0
                    StubReply.json(
                        mapOf(
                            "model_remains" to listOf(
                                mapOf(
                                    "model_name" to "MiniMax-M2", "start_time" to end - 5 * 3_600_000L, "end_time" to end,
                                    "current_interval_total_count" to a.interval.limit,
                                    "current_interval_usage_count" to a.interval.limit - a.interval.used,
                                    "weekly_end_time" to a.weekly.resetAt,
                                    "current_weekly_total_count" to a.weekly.limit,
                                    "current_weekly_usage_count" to a.weekly.limit - a.weekly.used,
                                ),
                            ),
                            "base_resp" to mapOf("status_code" to 0, "status_msg" to "success"),
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Qoder: `POST /api/v1/jobToken/exchange` trades a personal access token for a job token, which reads
 * `GET /api/v2/quota/usage`: the plan's, add-on and organization credits.
 */
class QoderStandIn(server: UsageServer, host: String = "openapi.qoder.sh") : KeyedStandIn<QoderStandIn.Account>() {
    class Account(val plan: Meter, val addOn: Meter? = null, val organization: Meter? = null)

    /** Job tokens to the personal access tokens they were traded for. */
    private val jobs = ConcurrentHashMap<String, String>()

    override fun keyOf(call: StubCall): String? = call.bearer?.let { jobs[it] }

    fun use(key: String, credits: Double) = accounts.getValue(key).run { synchronized(this) { plan.used += credits } }

    init {
        server.route(host, "POST", "/api/v1/jobToken/exchange") { call ->
            val pat = Regex("\"personal_token\"\\s*:\\s*\"([^\"]*)\"").find(call.body)?.groupValues?.get(1)
            if (pat == null || !accounts.containsKey(pat)) return@route StubReply.json(mapOf("code" to "TOKEN_INVALID", "message" to "invalid personal token"), 401)
            val job = "jt-" + UUID.randomUUID()
            jobs[job] = pat
            StubReply.json(mapOf("token" to job, "expires_in" to 86400))
        }
        server.answer(host, "GET", "/api/v2/quota/usage") { _, a ->
            fun quota(m: Meter?) = m?.let { mapOf("total" to it.limit, "used" to it.used, "remaining" to it.limit - it.used, "unit" to "credits") }
            StubReply.json(mapOf("userQuota" to quota(a.plan), "addOnQuota" to quota(a.addOn), "orgResourcePackage" to quota(a.organization)))
        }
    }
}

/** Claude: `GET /api/oauth/usage` (with the OAuth beta header), the plan's windows and the paid extra usage in cents. */
class ClaudeStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<ClaudeStandIn.Account>(signIn) {
    /** [windows] by key ("five_hour", "seven_day", "seven_day_opus", ...), percent used. */
    class Account(val windows: Map<String, Meter>, val extraCents: Meter? = null)

    override fun meters(account: Account) = account.windows.values.toList()

    init {
        server.answer("api.anthropic.com", "GET", "/api/oauth/usage") { call, a ->
            if (call.headers["anthropic-beta"]?.contains("oauth-2025-04-20") != true) {
                return@answer StubReply.unauthorized("OAuth authentication is currently not supported.")
            }
            val windows = listOf("five_hour", "seven_day", "seven_day_oauth_apps", "seven_day_opus", "seven_day_sonnet")
                .associateWith { key -> a.windows[key]?.let { mapOf("utilization" to it.percent, "resets_at" to Json.iso(it.resetAt)) } }
            val extra = a.extraCents?.let {
                mapOf("is_enabled" to true, "monthly_limit" to it.limit, "used_credits" to it.used, "utilization" to it.percent, "currency" to "USD")
            } ?: mapOf("is_enabled" to false)
            StubReply.json(windows + ("extra_usage" to extra))
        }
    }
}

/** Kimi Code: `GET /coding/v1/usages`, the weekly quota and one rate window of [Account.windowMinutes]; counts as strings. */
class KimiStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<KimiStandIn.Account>(signIn) {
    class Account(val weekly: Meter, val window: Meter, val windowMinutes: Int = 300)

    override fun meters(account: Account) = listOf(account.weekly, account.window)

    init {
        server.answer("api.kimi.com", "GET", "/coding/v1/usages") { _, a ->
            fun detail(m: Meter) = mapOf(
                "limit" to m.limit.toLong().toString(), "used" to m.used.toLong().toString(),
                "remaining" to (m.limit - m.used).toLong().toString(), "resetTime" to Json.iso(m.resetAt),
            )
            StubReply.json(
                mapOf(
                    "usage" to detail(a.weekly),
                    "limits" to listOf(mapOf("window" to mapOf("duration" to a.windowMinutes, "timeUnit" to "TIME_UNIT_MINUTE"), "detail" to detail(a.window))),
                ),
            )
        }
    }
}

/** Grok: `GET /v1/billing?format=credits` of the CLI proxy, the share of the current period's credits used. */
class GrokStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<GrokStandIn.Account>(signIn) {
    class Account(val credits: Meter, val periodType: String = "USAGE_PERIOD_TYPE_WEEKLY")

    override fun meters(account: Account) = listOf(account.credits)

    init {
        server.answer("cli-chat-proxy.grok.com", "GET", "/v1/billing") { _, a ->
            StubReply.json(
                mapOf(
                    "config" to mapOf(
                        "currentPeriod" to mapOf("type" to a.periodType, "end" to Json.iso(a.credits.resetAt)),
                        "creditUsagePercent" to a.credits.percent,
                        "billingPeriodEnd" to Json.iso(a.credits.resetAt),
                    ),
                ),
            )
        }
    }
}

/** Antigravity: `POST /v1internal:fetchAvailableModels`, each model's remaining fraction (left out at zero) and reset. */
class AntigravityStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<AntigravityStandIn.Account>(signIn) {
    /** Quotas by model display name. */
    class Account(val models: Map<String, Meter>)

    override fun meters(account: Account) = account.models.values.toList()

    init {
        server.answer("cloudcode-pa.googleapis.com", "POST", "/v1internal:fetchAvailableModels") { _, a ->
            val models = a.models.entries.associate { (name, m) ->
                val left = (1 - m.used / m.limit).coerceIn(0.0, 1.0)
                name.lowercase().replace(' ', '-') to mapOf(
                    "displayName" to name,
                    "quotaInfo" to (if (left > 0) mapOf("remainingFraction" to left) else emptyMap()) + ("resetTime" to Json.iso(m.resetAt)),
                )
            }
            StubReply.json(mapOf("models" to models))
        }
    }
}

/** Muse Code: `POST /muse-code/key`, the subscription's rolling window and weekly limit (resets in epoch seconds). */
class MuseCodeStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<MuseCodeStandIn.Account>(signIn) {
    class Account(val window: Meter, val weekly: Meter, val tier: String = "Muse Code Everyday Usage", var paymentRequired: Boolean = false)

    override fun meters(account: Account) = listOf(account.window, account.weekly)

    init {
        server.answer("api.meta.ai", "POST", "/muse-code/key") { call, a ->
            if (call.headers["x-api-version"] == null) return@answer StubReply.json(mapOf("error" to "missing x-api-version"), 400)
            fun window(m: Meter) = mapOf("used_percent" to m.percent, "resets_at" to (m.resetAt ?: 0) / 1000)
            StubReply.json(
                mapOf(
                    "require_payment" to a.paymentRequired, "is_subs_active" to true, "subs_tier_name" to a.tier,
                    "user_email" to signIn.userOf(call.bearer),
                    "subs_usage" to mapOf("window" to window(a.window) + ("window_duration_mins" to 300), "weekly" to window(a.weekly)),
                ),
            )
        }
    }
}

/** WorkBuddy: `GET /api/workbuddy/usage`, the period's credits and those reserved by running tasks. */
class WorkBuddyStandIn(server: UsageServer, signIn: SignInStandIn) : SignedInStandIn<WorkBuddyStandIn.Account>(signIn) {
    class Account(val credits: Meter, var reserved: Double = 0.0, val plan: String = "Pro")

    override fun meters(account: Account) = listOf(account.credits)

    init {
        server.answer("www.codebuddy.cn", "GET", "/api/workbuddy/usage") { _, a ->
            StubReply.json(
                mapOf(
                    "plan" to a.plan,
                    "credits" to mapOf("total" to a.credits.limit, "used" to a.credits.used, "reserved" to a.reserved, "resetAt" to Json.iso(a.credits.resetAt)),
                ),
            )
        }
    }
}
