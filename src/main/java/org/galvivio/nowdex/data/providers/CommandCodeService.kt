package org.galvivio.nowdex.data.providers

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text
import org.galvivio.nowdex.data.usd

/**
 * Command Code credits + plan — GET /alpha/billing/credits and
 * /alpha/billing/subscriptions. Both calls run concurrently; only the
 * subscription is best-effort.
 */
object CommandCodeService : UsageService {
    override suspend fun fetch(credentials: Credentials): Fetched = coroutineScope {
        // Rejected before any request is sent, so no call is made with an unusable key.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey

        // The plan lookup is best-effort: it runs alongside the credits call,
        // and a failure or timeout falls back to the remembered plan.
        val subscription = async {
            runCatching {
                parseSubscription(send(SUBSCRIPTIONS_URL, credentials.key))
            }
        }
        val credits = try {
            parseCredits(send(CREDITS_URL, credentials.key))
        } catch (failure: Throwable) {
            // Cancelling the pending plan lookup lets coroutineScope rethrow the credits failure
            // right away instead of waiting for the subscription call to finish.
            subscription.cancel()
            throw failure
        }

        // A null from the timeout means the lookup outwaited PLAN_TIMEOUT_MS; the still-running
        // call is cancelled so the scope can return.
        val lookup = withTimeoutOrNull(PLAN_TIMEOUT_MS) { subscription.await() }
            ?.fold(
                onSuccess = { Lookup.Answered(it) },
                onFailure = { Lookup.Unavailable },
            )
            ?: run {
                subscription.cancel()
                Lookup.Unavailable
            }

        val now = System.currentTimeMillis()
        // Memory is keyed by a fingerprint of the key, so the plaintext key is never held in the
        // map.
        val workspace = fingerprint(credentials.key)

        var plan: Plan? = null
        var periodEnd: Long? = null

        when (lookup) {
            // Fall back to the last answer while it is still fresh.
            is Lookup.Unavailable -> planMemory[workspace]?.let {
                if (it.expiresAt > now) { plan = it.plan; periodEnd = it.periodEnd }
            }

            // No subscription: forget. An unrecognized plan forgets too, and
            // fails the fetch only while the subscription is active.
            is Lookup.Answered -> {
                val sub = lookup.subscription
                if (sub == null) {
                    planMemory.remove(workspace)
                } else {
                    val matched = catalog.firstOrNull { it.id == sub.planId.lowercase() }
                    if (matched == null) {
                        planMemory.remove(workspace)
                        // Only an active subscription on an unknown plan fails the fetch; an
                        // inactive one just yields no plan.
                        if (sub.status.lowercase() == "active") throw ProviderError.UnknownPlan(sub.planId)
                    } else {
                        planMemory[workspace] = Remembered(
                            plan = matched,
                            periodEnd = sub.periodEnd,
                            expiresAt = Math.min(
                                now + PLAN_MAX_STALE_MS,
                                sub.periodEnd ?: (now + PLAN_MAX_STALE_MS),
                            ),
                        )
                        plan = matched
                    }
                    // The period end is reported even when the plan is unrecognized and no plan is
                    // set.
                    periodEnd = sub.periodEnd
                }
            }
        }

        Fetched(
            snapshot = snapshot(
                credits, plan, periodEnd,
                planLookupFailed = lookup is Lookup.Unavailable,
            ),
            credentials = credentials,
        )
    }

    /**
     * Outcome of the subscription lookup.
     */
    private sealed interface Lookup {
        /** @property subscription null means the call succeeded and the account has none. */
        class Answered(
            val subscription: Subscription?,
        ) : Lookup

        /** Threw, or outwaited [PLAN_TIMEOUT_MS]. */
        data object Unavailable : Lookup
    }

    private data class Remembered(
        val plan: Plan,
        val periodEnd: Long?,
        /** Stale after [PLAN_MAX_STALE_MS], or at the period end if that is sooner. */
        val expiresAt: Long,
    )

    private const val SUBSCRIPTIONS_URL = "https://api.commandcode.ai/alpha/billing/subscriptions"
    private const val CREDITS_URL = "https://api.commandcode.ai/alpha/billing/credits"

    private const val PLAN_TIMEOUT_MS = 2_000L

    /** One day of benefit of the doubt, never past the answer's own period. */
    private const val PLAN_MAX_STALE_MS = 24L * 60 * 60 * 1_000

    /**
     * Keyed by fingerprint, never by plaintext key.
     */
    private val planMemory = ConcurrentHashMap<String, Remembered>()

    /** The three credit pools in dollars, and the rolling spend windows. */
    private class Credits(val monthly: Double, val purchased: Double, val free: Double, val windows: List<UsageWindow>)

    private class Subscription(val planId: String, val status: String, val periodEnd: Long?)

    /** A plan by its lower-case [id]; [monthlyCredits] is its monthly allowance in dollars, when known. */
    private class Plan(val id: String, val name: String, val monthlyCredits: Double?)

    private val catalog = listOf(
        Plan("individual-go", "Go", 10.0),
        Plan("individual-pro", "Pro", null),
        Plan("individual-max", "Max", null),
        Plan("individual-goat", "GOAT", 70.0),
    )

    /** A GET with the key as a bearer; the body of a successful reply. */
    private suspend fun send(url: String, key: String): String {
        val reply = Http.request(url, bearer(key))
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        return reply.body
    }

    private fun parseCredits(body: String): Credits {
        val root = jsonObject(body) ?: throw ProviderError.InvalidResponse
        val credits = root.obj("credits") ?: throw ProviderError.InvalidResponse
        val limits = root.obj("windowLimits")
        val windows = listOf("fiveHour" to R.string.window_5_hour, "weekly" to R.string.window_weekly).mapNotNull { (key, title) ->
            val window = limits?.obj(key) ?: return@mapNotNull null
            val cap = window.number("cap")?.takeIf { it > 0 } ?: return@mapNotNull null
            val used = (window.number("used") ?: 0.0).coerceAtLeast(0.0)
            UsageWindow(label(title), clampPercent(used * 100 / cap), window.number("resetAt")?.toLong(), usd(used), usd(cap))
        }
        return Credits(
            credits.number("monthlyCredits") ?: throw ProviderError.InvalidResponse,
            credits.number("purchasedCredits") ?: 0.0,
            credits.number("freeCredits") ?: 0.0,
            windows,
        )
    }

    /** Null when the account has no subscription. */
    private fun parseSubscription(body: String): Subscription? {
        val data = (jsonObject(body) ?: throw ProviderError.InvalidResponse).obj("data") ?: return null
        return Subscription(
            data.text("planId") ?: throw ProviderError.InvalidResponse,
            data.text("status").orEmpty(),
            data.opt("currentPeriodEnd").isoDate(),
        )
    }

    private fun fingerprint(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * With a plan whose allowance is known, the monthly credits are a window. Otherwise they are a
     * figure, shown only when there is a plan or the plan could not be looked up.
     */
    private fun snapshot(credits: Credits, plan: Plan?, periodEnd: Long?, planLookupFailed: Boolean): UsageSnapshot {
        val allowance = plan?.monthlyCredits
        val monthly = allowance?.let {
            val used = (it - credits.monthly).coerceIn(0.0, it)
            UsageWindow(label(R.string.monthly_credits), clampPercent(used * 100 / it), periodEnd, usd(used), usd(it))
        }
        val monthlyLeft = UsageFigure(label(R.string.monthly_credits_remaining), usd(credits.monthly))
            .takeIf { allowance == null && (plan != null || planLookupFailed) }
        return UsageSnapshot(
            windows = listOfNotNull(monthly) + credits.windows,
            headline = UsageFigure(label(R.string.credits), usd(credits.monthly + credits.purchased + credits.free)),
            figures = listOfNotNull(
                monthlyLeft,
                credits.purchased.takeIf { it > 0 }?.let { UsageFigure(label(R.string.purchased_credits), usd(it)) },
            ),
            plan = plan?.name,
        )
    }
}
