package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Credentials

/**
 * Errors are swallowed and become null, so a missing balance never fails the caller.
 */
internal suspend fun fetchUsageBalance(credentials: Credentials): GLMService.Balance? = runCatching {
    GLMService.fetchBalance(credentials)
}.getOrNull()
