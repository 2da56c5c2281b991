/*
 * Reads OpenRouter credit totals with a management key. The remaining balance is the headline, and
 * purchased and used are shown as figures. A single request is made, and its status decides the
 * error; 403 is reported as ModelApiKey so that an ordinary key is told apart from a rejected one.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.bearer
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj

/**
 * OpenRouter credits — `GET https://openrouter.ai/api/v1/credits`, which only a management key may
 * read: `data.total_credits` purchased and `data.total_usage` spent, in dollars. An ordinary (model)
 * API key is refused with 403.
 */
object OpenRouterService : UsageService {
    private const val CREDITS_URL = "https://openrouter.ai/api/v1/credits"

    override fun keyUrl(credentials: Credentials): String = "https://openrouter.ai/settings/management-keys"

    override suspend fun fetch(credentials: Credentials): Fetched {
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        val reply = Http.request(CREDITS_URL, headers = bearer(credentials.key))
        if (reply.status == 401) throw ProviderError.Unauthorized
        // 401 is checked before 403, so a refused key and a model key give different errors.
        if (reply.status == 403) throw ProviderError.ModelApiKey
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val data = jsonObject(reply.body)?.obj("data") ?: throw ProviderError.InvalidResponse
        // Both totals are required; a missing one is InvalidResponse rather than zero.
        val total = BigDecimal.valueOf(data.number("total_credits") ?: throw ProviderError.InvalidResponse)
        val used = BigDecimal.valueOf(data.number("total_usage") ?: throw ProviderError.InvalidResponse)
        // The balance is a BigDecimal subtraction: 25 purchased and 7.5 used give 17.5, and usage
        // above the credits gives a negative balance.
        return Fetched(
            UsageSnapshot(
                headline = UsageFigure(label(R.string.balance), Value.Money(total - used, "USD")),
                figures = listOf(
                    UsageFigure(label(R.string.purchased), Value.Money(total, "USD")),
                    UsageFigure(label(R.string.used), Value.Money(used, "USD")),
                ),
            ),
            credentials,
        )
    }
}
