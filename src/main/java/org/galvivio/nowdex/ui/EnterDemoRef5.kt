package org.galvivio.nowdex.ui

/**
 * Same forwarding as EnterDemoRef1; both call enterDemo on their view model.
 */
internal class EnterDemoRef5(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.enterDemo()
    }
}
