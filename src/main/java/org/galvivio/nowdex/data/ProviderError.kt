package org.galvivio.nowdex.data

/** Why reading a provider failed. Thrown by services and [Http]; shown through its message. */
sealed class ProviderError : Exception() {
    data object InvalidKey : ProviderError()
    data object Unauthorized : ProviderError()
    data object Unavailable : ProviderError()
    data object InvalidResponse : ProviderError()
    /**
     * Thrown by Http when no reply arrives: an unparsable URL, or a connect, timeout or read
     * failure.
     */
    data object Network : ProviderError()
    /**
     * The HTTP status of a failed reply, e.g. 503.
     */
    data class Server(val status: Int) : ProviderError()
    data class Api(val code: Int) : ProviderError()
    data object SubscriptionRequired : ProviderError()
    data object Forbidden : ProviderError()
    data object ModelApiKey : ProviderError()
    data object AccountDisabled : ProviderError()
    data class UnknownPlan(val plan: String) : ProviderError()
    data object InvalidBaseUrl : ProviderError()
    data object InvalidUserId : ProviderError()
    data object NotNewApi : ProviderError()
    data object NotSub2Api : ProviderError()
    data object BlockedBySite : ProviderError()
    data object NoSubscription : ProviderError()
    data object LoginTimedOut : ProviderError()
    data object LoginRejected : ProviderError()
}

/** A fetch that renewed the credentials and then failed: the renewed [credentials] are still kept. */
class RenewedThenFailed(val error: Throwable, val credentials: Credentials) : Exception(error)
