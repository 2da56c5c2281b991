/*
 * Reads a Droid account's usage with an API key and returns it as a UsageSnapshot. fetchDroidUsage
 * starts the profile request alongside the billing limits request. If parseLimits finds no usable
 * core limit, it falls back to the organization's token usage, passing the profile's user id when
 * one is known. Both parsers attach the profile's plan name. Every request goes through get, which
 * turns each HTTP outcome into a ProviderError kind, but profile failures only drop the extra
 * details.
 */
package org.galvivio.nowdex.data.providers

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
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
 * Droid (Factory) usage with a Factory API key: the plan's limits, or the organization's Standard and
 * Premium token usage when the plan has none; the profile adds the plan name.
 */
object DroidService : UsageService {
    private const val BASE = "https://app.factory.ai"

    data class Profile(val planName: String?, val userId: String?)

    override fun keyUrl(credentials: Credentials): String = "$BASE/settings/api-keys"

    /**
     * coroutineScope gives fetchDroidUsage a scope for its async profile request and waits for it;
     * if the limits request throws first, that child is cancelled with the scope.
     */
    override suspend fun fetch(credentials: Credentials): Fetched = coroutineScope { fetchDroidUsage(credentials) }

    /** A GET of [path] with the key as a bearer; the reply's JSON object. */
    suspend fun get(path: String, key: String): JSONObject {
        val reply = Http.request(BASE + path, bearer(key))
        // The block page is tested before the status, so a blocked non-success reply is reported
        // as BlockedBySite even when its status is 401 or 403.
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        // A successful reply for which jsonObject yields null is InvalidResponse.
        return jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
    }

    /**
     * Missing objects give null fields rather than an error, so even a sparse reply yields a
     * Profile.
     */
    fun parseProfile(reply: JSONObject) = Profile(
        reply.obj("organization")?.obj("subscription")?.text("planName"),
        reply.obj("user")?.text("id"),
    )

    /** The core limits as windows, or null when the plan has none. */
    fun parseLimits(reply: JSONObject, profilePlan: String?): UsageSnapshot? {
        // Only the three core limit names are kept, and any other entry is dropped; when none
        // remains the result is null and the caller falls back to token usage.
        val windows = reply.array("limits")?.objects().orEmpty().mapNotNull { item ->
            val title = when (item.text("name")) {
                "core_5h" -> R.string.droid_core_5_hour
                "core_weekly" -> R.string.droid_core_weekly
                "core_monthly" -> R.string.droid_core_monthly
                else -> return@mapNotNull null
            }
            // A zero, negative or missing limit skips the entry, so there is never a division by
            // zero.
            val limit = item.number("limit")?.takeIf { it > 0 } ?: return@mapNotNull null
            // A missing used counts as 0 and negatives are raised to 0; e.g. used 30 of limit 120
            // gives 30 * 100 / 120 = 25%.
            val used = (item.number("used") ?: 0.0).coerceAtLeast(0.0)
            // resetsAt is truncated to a Long as it stands.
            UsageWindow(label(title), clampPercent(used * 100 / limit), item.number("resetsAt")?.toLong())
        }
        return if (windows.isEmpty()) null else UsageSnapshot(windows = windows, plan = profilePlan)
    }

    /** Standard and Premium tokens used of the period's allowance; the period ends at `endDate` (epoch ms). */
    fun parseTokenUsage(reply: JSONObject, profilePlan: String?): UsageSnapshot {
        // Unlike parseLimits, this throws rather than returning null, because nothing is tried
        // after it.
        val usage = reply.obj("usage") ?: throw ProviderError.InvalidResponse
        // One end date serves both pools as their reset.
        val end = usage.number("endDate")?.toLong()
        val windows = listOf("standard" to R.string.droid_standard, "premium" to R.string.droid_premium).mapNotNull { (key, title) ->
            val pool = usage.obj(key) ?: return@mapNotNull null
            // A pool with no positive allowance is skipped; e.g. 2,000,000 used of 10,000,000
            // gives 20%, and both counts are shown compact.
            val allowance = pool.number("totalAllowance")?.takeIf { it > 0 } ?: return@mapNotNull null
            val used = (pool.number("orgTotalTokensUsed") ?: 0.0).coerceAtLeast(0.0)
            UsageWindow(label(title), clampPercent(used * 100 / allowance), end, Value.Count(used, compact = true), Value.Count(allowance, compact = true))
        }
        // With no usable pool the fetch fails with NoSubscription instead of returning an empty
        // snapshot.
        if (windows.isEmpty()) throw ProviderError.NoSubscription
        return UsageSnapshot(windows = windows, plan = profilePlan)
    }
}

suspend fun CoroutineScope.fetchDroidUsage(credentials: Credentials): Fetched {
    // The key is checked before any request is made.
    if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
    // The profile runs concurrently and is awaited before parsing, so either parser can carry its
    // plan name.
    val profilePromise = async { fetchDroidProfile(credentials) }
    val reply = DroidService.get("/api/billing/limits", credentials.key)
    val profile = profilePromise.await()
    // The token usage request runs only when parseLimits returns null.
    val snapshot = DroidService.parseLimits(reply, profilePlan = profile?.planName)
        ?: run {
            var path = "/api/organization/subscription/usage?useCache=true"
            // The user id is URL-encoded as UTF-8 and appended only when the profile supplied one;
            // otherwise the query keeps just useCache=true.
            profile?.userId?.let {
                path += "&userId=" + URLEncoder.encode(it, "UTF-8")
            }
            DroidService.parseTokenUsage(
                DroidService.get(path, credentials.key),
                profilePlan = profile?.planName
            )
        }
    return Fetched(snapshot, credentials)
}

/**
 * runCatching turns every failure from the profile request, Unauthorized included, into null, so
 * it never fails the fetch.
 */
internal suspend fun fetchDroidProfile(credentials: Credentials): DroidService.Profile? = runCatching {
    DroidService.parseProfile(DroidService.get("/api/app/auth/me", credentials.key))
}.getOrNull()
