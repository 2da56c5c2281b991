package org.galvivio.nowdex.ui.tokens

import androidx.compose.ui.platform.UriHandler

/**
 * Holds the handler; each call passes the string unchanged to openUri.
 */
internal class TokensOpenUriReference(private val receiver: UriHandler) : (String) -> Unit {
    override fun invoke(p0: String): Unit = receiver.openUri(p0)
}
