package org.galvivio.nowdex.ui.tokens

/** Reference to [TokensViewModel.link]. */
internal class TokensLinkReference(private val receiver: TokensViewModel) : (String, String?, () -> Unit) -> Unit {
    /**
     * Forwards all three arguments unchanged, including a null second one.
     */
    override fun invoke(p0: String, p1: String?, p2: () -> Unit): Unit = receiver.link(p0, p1, p2)
}
