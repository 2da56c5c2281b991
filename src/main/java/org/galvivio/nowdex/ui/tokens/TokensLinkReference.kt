/*
 * Forwards a username, an optional read token and a completion callback unchanged to the view
 * model's link.
 */
package org.galvivio.nowdex.ui.tokens

/** Reference to [TokensViewModel.link]. */
internal class TokensLinkReference(private val receiver: TokensViewModel) : (String, String?, () -> Unit) -> Unit {
    override fun invoke(username: String, readToken: String?, onDone: () -> Unit): Unit = receiver.link(username, readToken, onDone)
}
