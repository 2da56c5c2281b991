/*
 * Wraps the view model as a no-argument function that calls exitDemo on every invocation.
 */
package org.galvivio.nowdex.ui

internal class ExitDemoRef(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.exitDemo()
    }
}
