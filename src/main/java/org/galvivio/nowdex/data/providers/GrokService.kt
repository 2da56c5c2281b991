/*
 * Reads Grok credit usage with a sign-in token as a single window. fetch checks the key, then
 * hands read to Provider.Grok.withSignIn, which supplies the credentials that read uses. read
 * makes one billing request and titles the window from the current period. It attaches the sign-in
 * email as a detail.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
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

/**
 * Grok (SuperGrok) usage — `GET https://cli-chat-proxy.grok.com/v1/billing?format=credits` with the
 * sign-in token, as the Grok CLI reads it: `config.creditUsagePercent` of the current period, which
 * `config.currentPeriod` names (weekly or monthly) and ends.
 */
object GrokService : UsageService {
    private const val BILLING_URL = "https://cli-chat-proxy.grok.com/v1/billing?format=credits"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.Grok.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        // The X-XAI-Token-Auth header is sent together with the bearer token.
        val reply = Http.request(BILLING_URL, bearer(credentials.key) + ("X-XAI-Token-Auth" to "xai-grok-cli"))
        // Both 401 and 403 mean Unauthorized, and any other failure is a Server error.
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val config = jsonObject(reply.body)?.obj("config") ?: throw ProviderError.InvalidResponse
        // The period may be absent; the title then falls to weekly and the reset falls back to
        // config.billingPeriodEnd.
        val period = config.obj("currentPeriod")
        // Any period type containing MONTH is monthly; every other type, or none, is titled
        // weekly.
        val title = if (period?.text("type").orEmpty().contains("MONTH")) R.string.window_monthly else R.string.window_weekly
        // A new period that does not report usage yet has used nothing.
        val window = UsageWindow(
            label(title),
            clampPercent(config.number("creditUsagePercent") ?: 0.0),
            (period?.opt("end") ?: config.opt("billingPeriodEnd")).isoDate(),
        )
        // The snapshot holds exactly this one window, whatever the reply contains.
        return Fetched(UsageSnapshot(windows = listOf(window), details = credentials.signInEmail(R.string.grok_email)), credentials)
    }
}
