/*
 * Wraps the view model as a no-argument function that calls refreshAll on every invocation.
 */
package org.galvivio.nowdex.ui

internal class RefreshAllRef(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAll()
    }
}
