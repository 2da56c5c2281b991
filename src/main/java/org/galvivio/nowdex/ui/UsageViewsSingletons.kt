/*
 * Exposes one decorative right-chevron icon as a reusable composable value, its body matching
 * FeedbackSingletons.chevron, with a null content description so screen readers skip it.
 */
package org.galvivio.nowdex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import org.galvivio.nowdex.R

internal object UsageViewsSingletons {
    internal val chevron: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Icon(painter = painterResource(R.drawable.ic_chevron_right), contentDescription = null)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
