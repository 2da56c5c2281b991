package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.HttpReply
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.bearer

// Shared GET for the gateway providers. A key is sent as a Bearer; without a key only JSON Accept and a
// User-Agent are sent, and a 404 then means the site is not a New API gateway.
internal suspend fun gatewayGet(
    url: String,
    key: String?,
    extra: Map<String, String> = emptyMap(),
    followRedirects: Boolean = false,
): HttpReply {
    // With a key, only the bearer headers are used. `extra` is added last, so its entries override
    // any header of the same name.
    val headers = (if (key != null) bearer(key) else mapOf("Accept" to "application/json", "User-Agent" to "Nowdex")) + extra
    val reply = Http.request(url, headers, followRedirects = followRedirects)
    if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
    if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
    // With a key, a 404 falls through to Server(404).
    if (reply.status == 404 && key == null) throw ProviderError.NotNewApi
    if (!reply.isSuccess) throw ProviderError.Server(reply.status)
    return reply
}
