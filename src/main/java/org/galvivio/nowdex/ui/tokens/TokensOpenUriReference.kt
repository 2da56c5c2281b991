/*
 * Exposes the UriHandler's openUri as a single-string callback and passes the URI unchanged.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.ui.platform.UriHandler

internal class TokensOpenUriReference(private val receiver: UriHandler) : (String) -> Unit {
    override fun invoke(uri: String): Unit = receiver.openUri(uri)
}
