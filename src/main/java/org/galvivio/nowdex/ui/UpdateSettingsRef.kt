/*
 * Wraps the view model as a function that takes a Settings-to-Settings transformer and passes it
 * to updateSettings without calling it.
 */
package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.Settings

internal class UpdateSettingsRef(private val viewModel: NowdexViewModel) : ((Settings) -> Settings) -> Unit {
    override fun invoke(update: (Settings) -> Settings) {
        viewModel.updateSettings(update)
    }
}
