/*
 * Wraps the view model as a no-argument function that calls enterDemo on every invocation.
 */
package org.galvivio.nowdex.ui

internal class EnterDemoRef(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.enterDemo()
    }
}
