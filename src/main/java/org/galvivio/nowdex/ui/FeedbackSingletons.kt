/*
 * Supplies the fixed icons, titles and button labels of the feedback screens as composable values
 * created once inside an object, so callers pass the same lambda references on every composition
 * instead of building new ones. Those taking RowScope match button content slots and ignore the
 * scope, while the others fit plain slots such as icons, titles or text bodies. Icons given a
 * content description are announced by accessibility services, and those with null are treated as
 * decorative.
 */
package org.galvivio.nowdex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R

internal object FeedbackSingletons {
    /**
     * Announced with the back string, so a screen reader presents it as a navigation control.
     */
    internal val backIcon: @Composable (Composer, Int) -> Unit = { composer: Composer, changed: Int ->
        if (true) {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back),
                contentDescription = stringResource(R.string.back),
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Decorative, and identical in body to UsageViewsSingletons.chevron; changing one does not
     * change the other.
     */
    internal val chevron: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Icon(painter = painterResource(R.drawable.ic_chevron_right), contentDescription = null)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val restoreLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_restore))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Decorative mail glyph, so any meaning it carries must come from the text placed beside it.
     */
    internal val mailIcon: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Icon(painter = painterResource(R.drawable.ic_mail), contentDescription = null)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val sendLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_send))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Plain Text with no style, so its look comes from whichever text style the enclosing
     * container provides through LocalTextStyle.
     */
    internal val shakeBody: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_shake_body))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val shakeTitle: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_shake_title))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val reportProblemLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_report_problem))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Each TextButton label here renders a single unstyled Text, so changing which string resource
     * it reads is all that is needed to alter its wording.
     */
    internal val notNowLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_not_now))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val shareSuggestionLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_share_suggestion))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Described with the cancel string rather than a separate close string, so assistive tools
     * read it aloud as cancel.
     */
    internal val closeIcon: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = stringResource(R.string.cancel),
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val noEmailText: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_no_email))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Takes no RowScope, so it fits a plain composable slot rather than a button content slot.
     */
    internal val emailLabel: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_email))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    /**
     * Only label in this object with an explicit style; labelLarge overrides any text style the
     * button would otherwise provide.
     */
    internal val doneLabel: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(text = stringResource(R.string.done), style = MaterialTheme.typography.labelLarge)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
