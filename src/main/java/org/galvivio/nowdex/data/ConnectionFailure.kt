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

/**
 * The failure an account is in: the latest error, when failures began and how many tries in a
 * row failed. [reference] is the error ID the user can quote; it stays until a refresh succeeds.
 */
data class ConnectionFailure(
    val error: ProviderError,
    val firstFailedAt: Long,
    val lastFailedAt: Long,
    val attempts: Int,
    val reference: String,
    val lastExchange: Exchange?,
) {
    val kind: FailureKind get() = error.failureKind

    val technical: String get() = error.toString()

    /** The body of the last reply, when there was one. */
    val responseText: String? get() = lastExchange?.responseText

    companion object {
        fun next(error: ProviderError, exchanges: List<Exchange>, previous: ConnectionFailure?): ConnectionFailure {
            val now = System.currentTimeMillis()
            val last = exchanges.lastOrNull()
            return if (previous != null) {
                previous.copy(error = error, lastFailedAt = now, attempts = previous.attempts + 1, lastExchange = last)
            } else {
                ConnectionFailure(error, now, now, 1, newReference(), last)
            }
        }

        private fun newReference(): String =
            java.util.UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
    }
}
