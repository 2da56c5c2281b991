package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object CursorService {
    /** Plan usage with the bot quota filled in; both are fetched concurrently. */
    suspend fun usage(accessToken: String?): Usage = coroutineScope {
        val bot = async { botQuota(accessToken) }
        // Runs while the bot quota call is in flight; if it throws, coroutineScope cancels the bot
        // call.
        val planQuota = planUsage(accessToken)
        planQuota.copy(bot = bot.await())
    }
}
