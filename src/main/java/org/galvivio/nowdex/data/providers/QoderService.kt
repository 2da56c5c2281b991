/*
 * Reads Qoder credit usage in two ordered steps. The personal token is first exchanged for a job
 * token, and only that job token reads the quota. Each of the three credit pools that has a
 * positive total and a used count becomes a window without a reset time. Both steps map 401 and
 * 403 to Unauthorized, and a reply with no usable pool is Unavailable.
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
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.clampPercent
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text
import org.json.JSONObject

/**
 * Qoder credits, read as the Qoder CLI reads them: the personal access token is traded for a
 * short-lived job token (`POST https://openapi.qoder.sh/api/v1/jobToken/exchange`), which reads
 * `GET /api/v2/quota/usage`: the plan's, add-on and organization credits, each `{total, used}`.
 */
object QoderService : UsageService {
    private const val OPENAPI = "https://openapi.qoder.sh"

    override fun keyUrl(credentials: Credentials): String = "https://qoder.com/account/integrations"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        // The personal token goes only in the JSON body of the exchange, built with JSONObject,
        // and not in a bearer header.
        val exchange = Http.request(
            "$OPENAPI/api/v1/jobToken/exchange",
            mapOf("Content-Type" to "application/json", "Accept" to "application/json", "User-Agent" to "Nowdex"),
            "POST",
            JSONObject().put("personal_token", credentials.key).toString(),
        )
        if (exchange.status == 401 || exchange.status == 403) throw ProviderError.Unauthorized
        if (!exchange.isSuccess) throw ProviderError.Server(exchange.status)
        // A reply without a token field is InvalidResponse.
        val jobToken = jsonObject(exchange.body)?.text("token") ?: throw ProviderError.InvalidResponse

        // The short-lived job token, not the personal token, is the bearer here.
        val reply = Http.request("$OPENAPI/api/v2/quota/usage", headers = bearer(jobToken))
        if (reply.status == 401 || reply.status == 403) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        // Pools keep this fixed order whatever the reply holds; e.g. total 1000 with used 250
        // gives 25%.
        val windows = listOf(
            "userQuota" to R.string.qoder_plan_credits,
            "addOnQuota" to R.string.qoder_addon_credits,
            "orgResourcePackage" to R.string.qoder_org_credits,
        ).mapNotNull { (key, title) ->
            val quota = root.obj(key) ?: return@mapNotNull null
            // The organization package names its total `cap`.
            val total = (quota.number("total") ?: quota.number("cap"))?.takeIf { it > 0 } ?: return@mapNotNull null
            // A pool without used is skipped rather than counted as zero.
            val used = quota.number("used") ?: return@mapNotNull null
            UsageWindow(label(title), clampPercent(used * 100 / total), null, Value.Count(used), Value.Count(total))
        }
        if (windows.isEmpty()) throw ProviderError.Unavailable
        return Fetched(UsageSnapshot(windows = windows), credentials)
    }
}
