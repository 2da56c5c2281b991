package org.galvivio.nowdex.data

/** Heuristic — an unknown (unreviewed) failure, whose error text can be sent for review. */
val ProviderError.isReportable: Boolean
    get() = when (this) {
        // These known configuration and login errors are never reported. Every other case counts
        // as reportable.
        ProviderError.InvalidKey,
        ProviderError.Unauthorized,
        ProviderError.InvalidBaseUrl,
        ProviderError.InvalidUserId,
        ProviderError.ModelApiKey,
        ProviderError.LoginTimedOut,
        ProviderError.LoginRejected -> false
        else -> true
    }

private fun ProviderError.technical(provider: Provider) = "${provider.id}: $this"
