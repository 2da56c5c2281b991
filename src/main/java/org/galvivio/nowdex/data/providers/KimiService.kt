/*
 * Reads Kimi Code usage with a sign-in token. fetch checks the key and runs read inside
 * Provider.Kimi.withSignIn. read turns the top-level usage object into a weekly window, and each
 * limit's detail into a window that title names from its length. window takes the percent from
 * used, or from limit minus remaining when used is absent. A reply that yields no window at all is
 * Unavailable.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text
import org.json.JSONObject

/**
 * Kimi Code usage — `GET https://api.kimi.com/coding/v1/usages` with the sign-in token. `usage` is
 * the weekly quota; each of `limits` is a shorter rate window whose length is `window.duration` in
 * `window.timeUnit`. Counts arrive as strings.
 */
object KimiService : UsageService {
    private const val USAGES_URL = "https://api.kimi.com/coding/v1/usages"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.Kimi.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        val reply = Http.request(USAGES_URL, headers = bearer(credentials.key))
        // Only 401 is Unauthorized here; a 403 falls through to Server.
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // The weekly window comes first, then the limits in reply order; a limit without a detail
        // object is skipped.
        val windows = listOfNotNull(root.obj("usage")?.let { window(label(R.string.window_weekly), it) }) +
            root.array("limits")?.objects().orEmpty().mapNotNull { limit ->
                limit.obj("detail")?.let { window(title(limit.obj("window")), it) }
            }
        if (windows.isEmpty()) throw ProviderError.Unavailable
        return Fetched(UsageSnapshot(windows = windows), credentials)
    }

    /** A window's title from its length; minutes that make whole hours are shown as hours. */
    private fun title(window: JSONObject?): Label {
        // With no window object or no duration, the generic short-term title is used.
        val duration = window?.number("duration")?.toLong() ?: return label(R.string.kimi_window_short_term)
        // E.g. 300 minutes is titled 5 hours, while 90 minutes stays 90 minutes; an unknown unit
        // gets the short-term title.
        return when (window.text("timeUnit")) {
            "TIME_UNIT_HOUR" -> label(R.string.kimi_window_hours, duration)
            "TIME_UNIT_MINUTE" ->
                if (duration % 60 == 0L) label(R.string.kimi_window_hours, duration / 60) else label(R.string.kimi_window_minutes, duration)
            "TIME_UNIT_SECOND" -> label(R.string.kimi_window_seconds, duration)
            else -> label(R.string.kimi_window_short_term)
        }
    }

    private fun window(title: Label, detail: JSONObject): UsageWindow? {
        // A zero, negative or missing limit drops the window, so there is never a division by
        // zero.
        val limit = detail.number("limit")?.takeIf { it > 0 } ?: return null
        // When used is absent it is derived: limit 100 with remaining 40 gives used 60 and 60%;
        // with neither field the window is dropped.
        val used = detail.number("used") ?: detail.number("remaining")?.let { limit - it } ?: return null
        // resetTime is parsed by isoDate, and the counts are shown as used and total.
        return UsageWindow(title, clampPercent(used * 100 / limit), detail.opt("resetTime").isoDate(), Value.Count(used), Value.Count(limit))
    }
}
