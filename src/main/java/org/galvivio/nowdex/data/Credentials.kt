package org.galvivio.nowdex.data

/**
 * What a service needs to read an account: the key (or sign-in token), the region, a gateway's
 * base URL, a New API user id, and any service-specific [state] kept between fetches.
 */
data class Credentials(
    val key: String = "",
    val region: String = "",
    val baseUrl: String = "",
    val userId: String = "",
    val state: Map<String, String> = emptyMap(),
)
