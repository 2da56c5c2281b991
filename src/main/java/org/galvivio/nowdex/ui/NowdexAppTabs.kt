/*
 * Provides the icon and label slots for two app tabs, one pair for usage and one for home, each
 * allocated once in an object and reused across compositions. Both icons pass a null content
 * description, so the tab's meaning for accessibility comes from the label text beside it.
 */
package org.galvivio.nowdex.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R

internal object NowdexAppTabs {
    internal val usageTabIcon: @Composable (Composer, Int) -> Unit = { composer: Composer, changed: Int ->
        if (true) {
            Icon(
                painter = painterResource(R.drawable.ic_bar_chart),
                contentDescription = null
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val usageTabLabel: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // Reads the tokens_tab string, so renaming the usage tab means editing that resource,
            // not this property.
            Text(stringResource(R.string.tokens_tab))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val homeTabIcon: @Composable (Composer, Int) -> Unit = { composer: Composer, changed: Int ->
        if (true) {
            Icon(
                painter = painterResource(R.drawable.ic_data_usage),
                contentDescription = null
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val homeTabLabel: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // The home label reads the general status string, which is shared with any other
            // screen that uses the same resource.
            Text(stringResource(R.string.status))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
