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

/**
 * Holds the fixed icon and label slots for the feedback screens. Strings come from resources when
 * composed, so they follow the current locale and configuration.
 */
internal object FeedbackSingletons {
    internal val `lambda$1157854063`: @Composable (Composer, Int) -> Unit = { composer: Composer, changed: Int ->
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

    internal val `lambda$1307481355`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // A null description means accessibility services skip this icon. The row's own text
            // is expected to describe the action.
            Icon(painter = painterResource(R.drawable.ic_chevron_right), contentDescription = null)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$1299044366`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_restore))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$1732044374`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // This icon is decorative only, so the text shown next to it has to carry the meaning.
            Icon(painter = painterResource(R.drawable.ic_mail), contentDescription = null)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$_547151937`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_send))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$_244358897`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // This is the body text of the shake prompt, and the next lambda is its title. They
            // are separate slots, so a dialog can place them independently.
            Text(stringResource(R.string.feedback_shake_body))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$1694180400`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_shake_title))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$292701793`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_report_problem))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$_289615063`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            // This is the dismiss label. The report and suggestion labels nearby are alternative
            // actions in the same prompt.
            Text(stringResource(R.string.feedback_not_now))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$1886301258`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$TextButton`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_share_suggestion))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$1137648841`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // This close icon stands alone, so it needs the cancel description to be usable with a
            // screen reader.
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = stringResource(R.string.cancel),
            )
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$_927878775`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            // This text is used when no email is available, and the lambda below gives the email
            // label.
            Text(stringResource(R.string.feedback_no_email))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$_1429098856`: @Composable (Composer, Int) -> Unit = {
            composer: Composer, changed: Int ->
        if (true) {
            Text(stringResource(R.string.feedback_email))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }

    internal val `lambda$557235685`: @Composable (RowScope, Composer, Int) -> Unit = {
            `$this$Button`: RowScope, composer: Composer, changed: Int ->
        if (true) {
            // The labelLarge style matches the styled buttons on the error-details screen.
            Text(text = stringResource(R.string.done), style = MaterialTheme.typography.labelLarge)
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }
}
