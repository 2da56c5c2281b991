package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.isPlainKey

// AICodeMirror — a fixed New API site, measured in CNY. The balance is read from the site's New API
// user endpoint; the key must be a plain key from aicodemirror.ai/dashboard/apikeys.
object AICodeMirrorService : UsageService {
    private const val BASE = "https://www.aicodemirror.ai"

    private val site = GatewaySite("AICodeMirror", DEFAULT_QUOTA_PER_UNIT, "CNY", 1.0, null)

    override fun keyUrl(credentials: Credentials) = "$BASE/dashboard/apikeys"

    override suspend fun fetch(credentials: Credentials): Fetched {
        // A key that fails the plain-key check is refused before any request, so it never leaves
        // the device.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val reply = Http.request("$BASE/api/user/self", bearer(credentials.key))
        // The block-page test runs first, so a blocked 403 reports BlockedBySite rather than
        // Unauthorized.
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        // The site's CNY settings are passed to the shared New API parser.
        return Fetched(NewAPISiteService.parseSelf(reply.body, site).snapshot(), credentials)
    }
}
