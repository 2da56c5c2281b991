/*
 * Fetches the Ollama account balance with a bearer key and turns the JSON reply into a usage
 * snapshot. fetch rejects keys that fail isPlainKey, maps HTTP errors to provider errors, and
 * passes only a successful body to parse. parse builds percentage windows from the `included`
 * slice and a dollar figure from the `purchased` slice. The object keeps no mutable state.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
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
import org.galvivio.nowdex.data.usd

/**
 * Ollama usage — `GET https://ollama.com/api/balance`, keyed `Authorization: Bearer`. The reply
 * carries `included` and `purchased` slices; at least one of them must be present.
 */
object OllamaService : UsageService {
    private const val BALANCE_URL = "https://ollama.com/api/balance"

    override fun keyUrl(credentials: Credentials): String = "https://ollama.com/settings/keys"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val reply = Http.request(BALANCE_URL, headers = bearer(credentials.key))
        // Both auth statuses are checked before isSuccess, so they surface as Unauthorized rather
        // than as a generic Server error.
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        return Fetched(parse(reply.body), credentials)
    }

    fun parse(body: String): UsageSnapshot {
        val root = jsonObject(body) ?: throw ProviderError.InvalidResponse
        val included = root.obj("included")
        val purchased = root.obj("purchased")
        // When only one slice is present, everything drawn from the other is skipped rather than
        // failing.
        if (included == null && purchased == null) throw ProviderError.InvalidResponse

        val windows = mutableListOf<UsageWindow>()
        for ((key, title) in listOf(
            "session" to R.string.window_5_hour,
            "weekly" to R.string.window_weekly,
        )) {
            // A missing window or remaining_percent skips that window. The reply gives the
            // remaining share, so used is its complement: remaining 30 gives used 70.
            val pct = included?.obj(key)?.number("remaining_percent") ?: continue
            val used = clampPercent(100 - pct)
            windows += UsageWindow(label(title), used, included.obj(key)?.opt("resets_at")?.isoDate())
        }

        val allowance = included?.number("allowance_usd")
        val remaining = included?.number("balance_usd")
        // The allowance > 0 check keeps the percentage below from dividing by zero.
        if (allowance != null && allowance > 0.0 && remaining != null) {
            // With allowance 20 and balance 5, used is 15 and the window shows 75%. A balance
            // above the allowance gives used 0, and a negative balance caps used at the allowance.
            val used = (allowance - remaining).coerceIn(0.0, allowance)
            windows += UsageWindow(
                label(R.string.window_monthly), clampPercent(used * 100.0 / allowance),
                included?.obj("period")?.opt("until")?.isoDate(), usd(used), usd(allowance),
            )
        }

        // Purchased credits are shown as a figure rather than a usage window.
        val figures = listOfNotNull(
            purchased?.number("balance_usd")?.let {
                // A negative purchased balance is shown as zero.
                UsageFigure(label(R.string.purchased_credits), usd(maxOf(it, 0.0)))
            },
        )
        // windows can be empty when only `purchased` is present; figures is empty when `purchased`
        // has no balance_usd.
        return UsageSnapshot(windows = windows, figures = figures)
    }
}
