package org.galvivio.nowdex.ui

/**
 * Same forwarding as ExitDemoRef12; both call exitDemo on their view model.
 */
internal class ExitDemoRef2(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.exitDemo()
    }
}
