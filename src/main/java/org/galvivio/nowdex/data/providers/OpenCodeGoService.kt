/*
 * Fetches OpenCode Go usage with a bearer key and turns the reply into a snapshot made only of
 * percentage windows. fetch sorts failures by status, and only a 200 body reaches parse. parse
 * reads the weekly, rolling and monthly objects in that order. It reports a missing usage object,
 * or no usable window, as Unavailable rather than InvalidResponse. The object keeps no mutable
 * state.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text

/**
 * OpenCode Go usage — `GET https://opencode.ai/zen/go/v1/usage` with `Authorization: Bearer`.
 *
 * Each window in the reply is read from its `percent` alone. A `403` whose error type is
 * `EntitlementError` means the account lacks the subscription; any other `403` is a bad key.
 */
object OpenCodeGoService : UsageService {
    private const val USAGE_URL = "https://opencode.ai/zen/go/v1/usage"

    override fun keyUrl(credentials: Credentials): String = "https://opencode.ai/auth"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val reply = Http.request(USAGE_URL, headers = bearer(credentials.key))
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (reply.status == 403) {
            // The 403 body may not be JSON or may lack error.type. errorType is then null and the
            // result is Unauthorized.
            val errorType = jsonObject(reply.body)?.obj("error")?.text("type")
            throw if (errorType == "EntitlementError") ProviderError.SubscriptionRequired
            else ProviderError.Unauthorized
        }
        // Only exactly 200 is accepted, so any other success status such as 204 is reported as a
        // Server error.
        if (reply.status != 200) throw ProviderError.Server(reply.status)
        return Fetched(UsageSnapshot(windows = parse(reply.body)), credentials)
    }

    fun parse(body: String): List<UsageWindow> {
        val root = jsonObject(body) ?: throw ProviderError.InvalidResponse
        // A parseable body with no usage object is Unavailable, which is distinct from an
        // unparseable body.
        val usage = root.obj("usage") ?: throw ProviderError.Unavailable
        val windows = listOf(
            "weekly" to R.string.window_weekly,
            "rolling" to R.string.window_5_hour,
            "monthly" to R.string.window_monthly,
        ).mapNotNull { (key, title) ->
            val window = usage.obj(key) ?: return@mapNotNull null
            // A window with no numeric percent is dropped silently. The list order sets display
            // order: weekly, then rolling, then monthly.
            val percent = window.number("percent") ?: return@mapNotNull null
            // percent is clamped, so 120 becomes 100 and -5 becomes 0. A missing resetsAt leaves
            // resetsAt null.
            UsageWindow(
                label = label(title),
                usedPercent = percent.coerceIn(0.0, 100.0),
                resetsAt = window.opt("resetsAt")?.isoDate(),
            )
        }
        if (windows.isEmpty()) throw ProviderError.Unavailable
        return windows
    }
}
