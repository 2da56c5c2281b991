/*
 * Holds reusable composable label slots for error-detail buttons, each built once when the object
 * is first accessed and then handed out as the same lambda instance. Every label resolves its text
 * through stringResource at composition time, so the wording follows the current locale and
 * configuration.
 */
package org.galvivio.nowdex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R

internal object ErrorDetailsSingletons {
    /**
     * Draws nothing, so it can fill a slot that must be supplied when no content is wanted.
     */
    internal val empty: @Composable (Composer, Int) -> Unit = { composer: Composer, changed: Int ->
        if (true) {
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Body matches reportLabel exactly; the RowScope argument is never read, so either value can
     * fill any button content slot of this shape.
     */
    internal val reportTonalLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$FilledTonalButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.feedback_report_this_problem), style = MaterialTheme.typography.labelLarge)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val reportLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.feedback_report_this_problem), style = MaterialTheme.typography.labelLarge)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Differs from reconnectLabel only by pinning labelLarge, whereas reconnectLabel's Text takes
     * whatever text style the enclosing button provides.
     */
    internal val reconnectStyledLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.feedback_reconnect), style = MaterialTheme.typography.labelLarge)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val reconnectLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.feedback_reconnect))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val tryAgainLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.feedback_try_again_now))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
