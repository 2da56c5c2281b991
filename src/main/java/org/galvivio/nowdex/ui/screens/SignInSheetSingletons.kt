/*
 * Keeps the sheet's button and field content as composable lambdas held once in an object, so each
 * recomposition passes the same instance. Lambdas with a RowScope receiver fit button content
 * slots; the plain ones fit slots that take no receiver.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R

internal object SignInSheetSingletons {
    internal val submitCodeLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.sign_in_paste_submit))
        }

    internal val invalidCodeText: @Composable (() -> Unit) =
        {
            Text(stringResource(R.string.sign_in_paste_invalid))
        }

    internal val codeLabel: @Composable (() -> Unit) =
        {
            Text(stringResource(R.string.sign_in_paste_label))
        }

    /**
     * Follows the Material icon-plus-text button layout: the icon is sized to
     * ButtonDefaults.IconSize and the text is offset by IconSpacing. The contentDescription is
     * null because the adjacent text already names the action.
     */
    internal val reportLabel: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                painterResource(R.drawable.ic_feedback),
                contentDescription = null,
                modifier = Modifier.size(ButtonDefaults.IconSize),
            )
            Text(
                stringResource(R.string.feedback_report),
                modifier = Modifier.padding(start = ButtonDefaults.IconSpacing),
            )
        }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(R.string.cancel))
        }
}
