package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text

/**
 * DeepSeek balance — `GET https://api.deepseek.com/user/balance` with `Authorization: Bearer`.
 * The reply holds one balance per currency, amounts as decimal strings; USD is shown when present.
 */
object DeepSeekService : UsageService {
    private const val BALANCE_URL = "https://api.deepseek.com/user/balance"

    override fun keyUrl(credentials: Credentials): String = "https://platform.deepseek.com/api_keys"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val reply = Http.request(BALANCE_URL, headers = bearer(credentials.key))
        if (!reply.isSuccess && reply.isBlockPage) throw ProviderError.BlockedBySite
        if (reply.status == 401) throw ProviderError.Unauthorized
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val root = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        val balances = root.array("balance_infos")?.objects().orEmpty()
        val balance = balances.firstOrNull { it.text("currency") == "USD" } ?: balances.firstOrNull()
            ?: throw ProviderError.InvalidResponse
        val currency = balance.text("currency") ?: "USD"
        fun money(key: String) =
            Value.Money(balance.opt(key)?.toString()?.toBigDecimalOrNull() ?: throw ProviderError.InvalidResponse, currency)
        // Not available means the balance cannot pay for API calls.
        val status = if (root.bool("is_available") == true) R.string.status_available else R.string.status_on_hold
        return Fetched(
            UsageSnapshot(
                headline = UsageFigure(label(R.string.total_balance), money("total_balance")),
                figures = listOf(
                    UsageFigure(label(R.string.granted), money("granted_balance")),
                    UsageFigure(label(R.string.topped_up), money("topped_up_balance")),
                ),
                details = listOf(UsageFigure(label(R.string.status), Value.Text(label(status)))),
            ),
            credentials,
        )
    }
}
