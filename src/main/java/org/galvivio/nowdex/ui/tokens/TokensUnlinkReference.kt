/*
 * Wraps the view model's unlink as a no-argument callback object.
 */
package org.galvivio.nowdex.ui.tokens

internal class TokensUnlinkReference(private val receiver: TokensViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.unlink()
}
