/*
 * Wraps the view model as a no-argument function that triggers its update check on every call.
 */
package org.galvivio.nowdex.ui

internal class CheckForUpdatesRef(private val viewModel: NowdexViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
