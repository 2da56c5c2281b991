/*
 * Reads WorkBuddy's credit balance into one usage window. fetch checks the key's form first, then
 * passes read to withSignIn. withSignIn may renew the sign-in token and call read again with new
 * credentials. read parses the JSON reply into a snapshot and returns it together with the
 * credentials it was called with, so renewed tokens reach the caller.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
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
 * WorkBuddy credits — `GET https://www.codebuddy.cn/api/workbuddy/usage` with the sign-in token:
 * `credits` holds the period's `total` and `used`, the credits `reserved` by running tasks and
 * `resetAt`. WorkBuddy publishes no usage API; this is the shape the app reads.
 */
object WorkBuddyService : UsageService {
    private const val USAGE_URL = "https://www.codebuddy.cn/api/workbuddy/usage"

    override suspend fun fetch(credentials: Credentials): Fetched {
        // A key that fails isPlainKey is refused here, before any request or token renewal.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.WorkBuddy.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        val reply = Http.request(USAGE_URL, headers = bearer(credentials.key))
        // Only 401 maps to Unauthorized, the one error withSignIn answers by renewing the token
        // and retrying once. Every other failing status becomes Server.
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        val credits = root.obj("credits") ?: throw ProviderError.Unavailable
        // A missing, zero or negative total makes the account Unavailable, so the division below
        // never uses it. For example, used 30 of total 120 gives 30 * 100 / 120 = 25 before
        // clampPercent.
        val total = credits.number("total")?.takeIf { it > 0 } ?: throw ProviderError.Unavailable
        // A missing used count reads as 0.0, which gives a 0 percent window.
        val used = credits.number("used") ?: 0.0
        // Returns the credentials read was called with; after a renewal these are the renewed
        // ones. The reserved figure appears only when the reply has it.
        return Fetched(
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.credits), clampPercent(used * 100 / total), credits.opt("resetAt").isoDate(), Value.Count(used), Value.Count(total)),
                ),
                figures = listOfNotNull(credits.number("reserved")?.let { UsageFigure(label(R.string.workbuddy_reserved), Value.Count(it)) }),
                plan = root.text("plan"),
            ),
            credentials,
        )
    }
}
