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
 * Antigravity quota — `POST https://cloudcode-pa.googleapis.com/v1internal:fetchAvailableModels` with
 * the Google sign-in token. Each model with a quota reports `quotaInfo.remainingFraction` (left
 * out when nothing is left) and `resetTime`. A quota that resets within five hours is the 5-hour
 * window, a later one the weekly window.
 */
object AntigravityService : UsageService {
    private const val MODELS_URL = "https://cloudcode-pa.googleapis.com/v1internal:fetchAvailableModels"
    private const val FIVE_HOURS = 5 * 3_600_000L

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return Provider.Antigravity.withSignIn(credentials) { read(it) }
    }

    private suspend fun read(credentials: Credentials): Fetched {
        val reply = Http.request(MODELS_URL, bearer(credentials.key) + ("Content-Type" to "application/json"), "POST", "{}")
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (reply.status == 403) throw ProviderError.Forbidden
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val models = jsonObject(reply.body)?.obj("models") ?: throw ProviderError.InvalidResponse
        val now = System.currentTimeMillis()
        val windows = models.keys().asSequence().mapNotNull { id ->
            val model = models.obj(id) ?: return@mapNotNull null
            val quota = model.obj("quotaInfo") ?: return@mapNotNull null
            val resetsAt = quota.opt("resetTime").isoDate()
            val window = if (resetsAt != null && resetsAt - now > FIVE_HOURS) R.string.window_weekly else R.string.window_5_hour
            UsageWindow(
                label(R.string.antigravity_window_title, model.text("displayName") ?: id, label(window)),
                clampPercent(100 * (1 - (quota.number("remainingFraction") ?: 0.0))),
                resetsAt,
            )
        }.toList()
        // A sign-in whose account has no model quota yet reads as unavailable rather than failing.
        return Fetched(
            UsageSnapshot(windows = windows, warning = if (windows.isEmpty()) label(R.string.antigravity_unavailable) else null),
            credentials,
        )
    }
}
