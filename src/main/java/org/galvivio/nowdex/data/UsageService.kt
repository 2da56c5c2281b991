package org.galvivio.nowdex.data

/** Reads an account's usage from one provider. */
interface UsageService {
    suspend fun fetch(credentials: Credentials): Fetched

    /** First read when an account is connected; by default the same as [fetch]. */
    suspend fun connect(credentials: Credentials): Fetched = fetch(credentials)

    /** Whether the credentials look complete enough to try. */
    fun isValid(credentials: Credentials): Boolean = isPlainKey(credentials.key)

    /** Where the user gets a key, if the provider has such a page. */
    fun keyUrl(credentials: Credentials): String? = null

    /** A problem with the typed key that can be told before connecting. */
    fun keyProblem(key: String): ProviderError? = null
}
