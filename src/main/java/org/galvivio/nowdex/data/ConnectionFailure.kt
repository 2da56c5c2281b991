package org.galvivio.nowdex.data

/**
 * Classify a provider failure by what it means for the user.
 */
val ProviderError.failureKind: FailureKind
    get() = when (this) {
        ProviderError.BlockedBySite -> FailureKind.BlockedBySite

        ProviderError.InvalidKey,
        ProviderError.Unauthorized,
        ProviderError.Forbidden,
        ProviderError.LoginRejected -> FailureKind.SignIn

        ProviderError.Network -> FailureKind.Offline
        ProviderError.InvalidResponse -> FailureKind.Unreadable
        is ProviderError.Server -> when {
            // An HTTP 401 or 403 from the server means the same as a rejected key, so the user is
            // sent to sign in again.
            status == 401 || status == 403 -> FailureKind.SignIn
            status == 429 -> FailureKind.RateLimited
            // Any 5xx status counts as an outage, and the status is kept for display.
            status >= 500 -> FailureKind.ServiceDown(status)
            else -> FailureKind.Unknown
        }
        is ProviderError.Api -> when (code) {
            429 -> FailureKind.RateLimited
            else -> FailureKind.Unknown
        }
        else -> FailureKind.Unknown
    }
