package org.galvivio.nowdex.data

import androidx.annotation.StringRes

/**
 * What a provider's browser sign-in needs: the page the user approves on, the token endpoint,
 * the public client id and the scope asked for. [body] explains the sign-in in the sheet. With a
 * [deviceUrl], the sign-in is the device authorization grant (RFC 8628): the page takes a user code.
 */
data class SignIn(
    @StringRes val body: Int,
    val authorizeUrl: String,
    val tokenUrl: String,
    val clientId: String,
    val scope: String = "",
    val deviceUrl: String? = null,
)
