/*
 * Wraps the view model's refresh as a no-argument callback object.
 */
package org.galvivio.nowdex.ui.tokens

internal class TokensRefreshReference(private val receiver: TokensViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.refresh()
}
