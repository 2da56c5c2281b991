/*
 * Wraps the view model as a one-argument function that passes each received AppRelease straight to
 * showUpdate.
 */
package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.AppRelease

internal class ShowUpdateRef(private val viewModel: NowdexViewModel) : (AppRelease) -> Unit {
    override fun invoke(release: AppRelease) {
        viewModel.showUpdate(release)
    }
}
