/*
 * Holds button labels, field labels, a key-format placeholder and a copy icon as composable
 * lambdas created once in an object, so every use passes the same lambda instance across
 * recompositions. The lambdas hold no state and need no call order.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import org.galvivio.nowdex.R

internal object ProSheetSingletons {
    /**
     * The RowScope receiver matches Material 3 button content; only this label sets its own
     * typography, while the others inherit the surrounding text style.
     */
    internal val doneLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.done), style = MaterialTheme.typography.labelMedium)
        }

    internal val emailLabel: @Composable (() -> Unit) =
        {
            Text(stringResource(R.string.pro_email))
        }

    internal val enterKeyLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.pro_enter_key))
        }

    internal val restoreLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.pro_restore))
        }

    // Placeholder showing the expected key format
    internal val keyPlaceholder: @Composable (() -> Unit) =
        {
            Text("NWDX-XXXXX-XXXXX-XXXXX-XXXXX", fontFamily = FontFamily.Monospace)
        }

    /**
     * Shows the same back string as backToKeyLabel, but is a separate instance.
     */
    internal val backToOfferLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.back))
        }

    /**
     * The content description comes from a string resource, so accessibility services read it in
     * the current locale.
     */
    internal val copyKeyIcon: @Composable (() -> Unit) =
        {
            Icon(
                painterResource(R.drawable.ic_content_copy),
                contentDescription = stringResource(R.string.pro_copy_key),
            )
        }

    internal val keyLabel: @Composable (() -> Unit) =
        {
            Text(stringResource(R.string.pro_key))
        }

    internal val backToKeyLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.back))
        }

    internal val forgotKeyLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.pro_forgot_key))
        }
}
