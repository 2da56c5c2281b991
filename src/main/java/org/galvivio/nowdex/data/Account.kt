package org.galvivio.nowdex.data

import java.util.UUID

/** A connected account. [hiddenWindows] holds the [windowKey]s of windows the user hid. */
data class Account(
    val id: String,
    val provider: Provider,
    val credentials: Credentials,
    val siteName: String? = null,
    val customName: String? = null,
    val hiddenWindows: Set<String> = emptySet(),
) {
    /** The service's own name: a gateway's site name, otherwise the provider's. */
    val serviceName: String get() = siteName ?: provider.displayName

    /** What the account is shown as: the user's name for it, or the service's. */
    val title: String get() = customName ?: serviceName

    companion object {
        /**
         * A fresh random UUID as id keeps two accounts of the same provider and credentials apart;
         * custom name and hidden windows start empty.
         */
        fun create(provider: Provider, credentials: Credentials, siteName: String?): Account =
            Account(UUID.randomUUID().toString(), provider, credentials, siteName)
    }
}

/** An account with its latest usage, when it was read, and the state of its refresh. */
data class AccountState(
    val account: Account,
    val snapshot: UsageSnapshot? = null,
    val lastUpdated: Long? = null,
    val isRefreshing: Boolean = false,
    val failure: ConnectionFailure? = null,
    /** The HTTP exchanges of the latest refresh. */
    val latestExchanges: List<Exchange> = emptyList(),
)
