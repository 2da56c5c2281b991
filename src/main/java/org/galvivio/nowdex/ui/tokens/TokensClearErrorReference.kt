/*
 * Wraps the view model's clearError as a no-argument callback object.
 */
package org.galvivio.nowdex.ui.tokens

internal class TokensClearErrorReference(private val receiver: TokensViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.clearError()
}
