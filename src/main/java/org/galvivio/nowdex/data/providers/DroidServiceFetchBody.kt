package org.galvivio.nowdex.data.providers

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.isPlainKey

suspend fun CoroutineScope.fetchBody(credentials: Credentials): Fetched {
    // Keys failing the plain-key check are rejected before any network call.
    if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
    // The profile request runs alongside the limits request; its failure cannot abort the limits
    // fetch.
    val profilePromise = async { fetchProfileReply(credentials) }
    val reply = DroidService.get("/api/billing/limits", credentials.key)
    val profile = profilePromise.await()
    // When the limits reply cannot be parsed, fall back to the token usage endpoint.
    val body = DroidService.parseLimits(reply, profilePlan = profile?.planName)
        ?: run {
            var path = "/api/organization/subscription/usage?useCache=true"
            // The user id is URL-encoded before being appended to the query string; without a
            // profile the path has no userId.
            profile?.userId?.let {
                path += "&userId=" + URLEncoder.encode(it, "UTF-8")
            }
            DroidService.parseTokenUsage(
                DroidService.get(path, credentials.key),
                profilePlan = profile?.planName
            )
        }
    return Fetched(body, credentials)
}
