/*
 * Reads Muse Code subscription usage with a sign-in token. fetch checks the key and runs read
 * within Provider.MuseCode.withSignIn. read fails only on HTTP errors, an unparseable body or an
 * inactive subscription. Otherwise it builds up to two windows from subs_usage. A payment
 * requirement, or the absence of any window, becomes a warning on the snapshot instead of an
 * error, and the email and tier name are attached when present.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text
import org.json.JSONObject

/**
 * Muse Code subscription usage — `POST https://api.meta.ai/muse-code/key` with the sign-in token,
 * the request the Muse CLI makes when it starts. `subs_usage.window` is the rolling window (its length
 * in `window_duration_mins`), `subs_usage.weekly` the weekly limit; resets are epoch seconds. Meta
 * leaves `subs_usage` out while no window is open.
 */
object MuseCodeService : UsageService {
    private const val KEY_URL = "https://api.meta.ai/muse-code/key"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.MuseCode.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        // The read is a POST with a fixed JSON body and an x-api-version header sent with the
        // bearer token.
        val reply = Http.request(
            KEY_URL,
            bearer(credentials.key) + mapOf("Content-Type" to "application/json", "x-api-version" to "1.0.0"),
            "POST",
            """{"onboard":false}""",
        )
        // Only 401 is Unauthorized; any other failed status becomes Server.
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // Only an explicit false means no subscription; a missing flag lets the read continue.
        if (root.bool("is_subs_active") == false) throw ProviderError.NoSubscription
        val usage = root.obj("subs_usage")
        val windows = listOfNotNull(
            usage?.obj("window")?.let { window ->
                val minutes = window.number("window_duration_mins")?.toLong() ?: 300
                // Whole hours use the hours title, so 120 gives 2 hours while 90 stays 90 minutes.
                val title = if (minutes % 60 == 0L) label(R.string.musecode_window_hours, minutes / 60)
                else label(R.string.musecode_window_minutes, minutes)
                window(title, window)
            },
            usage?.obj("weekly")?.let { window(label(R.string.window_weekly), it) },
        )
        val warning = when {
            // require_payment is tested first, so it wins over an empty window list and only one
            // warning is shown.
            root.bool("require_payment") == true -> label(R.string.musecode_error_payment_required)
            windows.isEmpty() -> label(R.string.musecode_unavailable)
            else -> null
        }
        return Fetched(
            UsageSnapshot(
                windows = windows,
                details = listOfNotNull(root.text("user_email")?.let { UsageFigure(label(R.string.musecode_email), Value.Text(Label.Text(it))) }),
                plan = root.text("subs_tier_name"),
                warning = warning,
            ),
            credentials,
        )
    }

    /**
     * used_percent is already a percent; a window without it is dropped.
     */
    private fun window(title: Label, window: JSONObject): UsageWindow? {
        val used = window.number("used_percent") ?: return null
        // resets_at is in seconds and is multiplied by 1000 for epoch ms; e.g. 12.5 becomes 12500.
        return UsageWindow(title, clampPercent(used), window.number("resets_at")?.let { (it * 1000).toLong() })
    }
}
