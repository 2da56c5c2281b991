package org.galvivio.nowdex.data.providers

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.isPlainKey

/**
 * Command Code credits + plan — GET /alpha/billing/credits and
 * /alpha/billing/subscriptions. Both calls run concurrently; only the
 * subscription is best-effort.
 */
object CommandCodeService {
    suspend fun fetch(credentials: Credentials): Fetched = coroutineScope {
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
            usage = snapshot(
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
}
