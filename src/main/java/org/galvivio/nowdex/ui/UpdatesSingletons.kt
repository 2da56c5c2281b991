/*
 * Holds the title and the two TextButton labels for an update prompt, created once and reused
 * across compositions. The labels take RowScope to fit button content slots but never use it, and
 * none sets a style, so all inherit the text style of their container.
 */
package org.galvivio.nowdex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R

internal object UpdatesSingletons {
    internal val laterLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.update_later))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val updateNowLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.update_now))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Title slot without RowScope, taking only the composer arguments.
     */
    internal val title: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(
                text = stringResource(R.string.update_available)
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
