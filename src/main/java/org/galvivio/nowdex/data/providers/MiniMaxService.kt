package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.json.JSONObject

/**
 * MiniMax Token Plan usage — `GET {site}/v1/api/openplatform/coding_plan/remains` with the plan's key
 * as `Authorization: Bearer`; the global site is www.minimax.io, the China one www.minimaxi.com.
 * A refused key still gets HTTP 200: `base_resp.status_code` tells. The `*_usage_count` fields hold
 * what is left, not what was used. The first model bucket (the text models) is shown.
 */
object MiniMaxService : UsageService {
    private fun china(credentials: Credentials) = credentials.region == "china"

    override fun keyUrl(credentials: Credentials): String =
        (if (china(credentials)) "https://platform.minimaxi.com" else "https://platform.minimax.io") +
            "/user-center/basic-information/interface-key"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        // Requests go to the www host, while keyUrl points to the platform host of the same
        // region.
        val site = if (china(credentials)) "https://www.minimaxi.com" else "https://www.minimax.io"
        val reply = Http.request("$site/v1/api/openplatform/coding_plan/remains", headers = bearer(credentials.key))
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // A missing `base_resp` or status code counts as 0, which is success.
        when (val code = root.obj("base_resp")?.number("status_code")?.toInt() ?: 0) {
            0 -> Unit
            // 1004: not signed in, 2049: invalid key; 2062: the account has no active plan.
            1004, 2049 -> throw ProviderError.Unauthorized
            2062 -> throw ProviderError.NoSubscription
            else -> throw ProviderError.Api(code)
        }
        // Only the first bucket is read; a reply with no buckets has nothing to show.
        val model = root.array("model_remains")?.objects()?.firstOrNull() ?: throw ProviderError.Unavailable
        val windows = listOfNotNull(
            window(model, R.string.window_5_hour, "current_interval_total_count", "current_interval_usage_count", "end_time"),
            window(model, R.string.window_weekly, "current_weekly_total_count", "current_weekly_usage_count", "weekly_end_time"),
        )
        // Both windows can drop out when their totals or remaining counts are missing.
        if (windows.isEmpty()) throw ProviderError.Unavailable
        return Fetched(UsageSnapshot(windows = windows), credentials)
    }

    /** A window from its total and remaining counts; [endKey] holds its reset in epoch ms. */
    private fun window(model: JSONObject, title: Int, totalKey: String, leftKey: String, endKey: String): UsageWindow? {
        // A missing or non-positive total drops the window and guards the division.
        val total = model.number(totalKey)?.takeIf { it > 0 } ?: return null
        // The field holds what is left, so used is total minus left, clamped to between 0 and the
        // total. For example, 1,200 left of 1,500 gives 300 used and 20%. A missing left count
        // drops the window.
        val used = (total - (model.number(leftKey) ?: return null)).coerceIn(0.0, total)
        // The clamp above already keeps the percentage between 0 and 100.
        return UsageWindow(label(title), used * 100 / total, model.number(endKey)?.toLong(), Value.Count(used), Value.Count(total))
    }
}
