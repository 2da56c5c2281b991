/*
 * Shows an account's connection failure in three forms: a compact status row, a fuller banner with
 * actions, and a modal bottom sheet with an explanation, copyable technical details and actions.
 * The row, the banner and failureTitle all read their tone, title and detail from failureLine, and
 * Tone.colors turns that tone into a Material container colour pair. The sheet builds its own
 * explanation per failure kind and keeps its own copy and retry state in remembered values. Every
 * action goes out through callbacks; no function here changes the AccountState it is given.
 */
package org.galvivio.nowdex.ui

import android.content.ClipData
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.ConnectionFailure
import org.galvivio.nowdex.data.FailureKind
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.ui.theme.spacing
import java.util.Date

/**
 * Maps the failure's kind to its tone, title and detail line. The status line and the banner both
 * use it, so they always agree.
 */
@Composable
private fun failureLine(state: AccountState, failure: ConnectionFailure): FailureLine {
    val service = state.account.serviceName
    // A missing stored error becomes an empty string, so later isNotEmpty checks hide the detail
    // line instead of printing null.
    val withStored = state.errorText() ?: ""
    // When a snapshot exists, the "showing last" text replaces the stored error. For example, an
    // Offline account with cached data shows that text as its detail, while one without cached
    // data shows its stored error text.
    val detail = if (state.snapshot != null) stringResource(R.string.status_showing_last) else withStored
    return when (failure.kind) {
        FailureKind.Offline -> FailureLine(
            Tone.Info,
            stringResource(R.string.status_offline),
            detail,
        )
        // Sign-in and Unknown failures always use the stored error, even when a snapshot exists,
        // so the cached-data note never hides their message.
        FailureKind.SignIn -> FailureLine(
            Tone.Warning,
            stringResource(R.string.status_sign_in_expired),
            withStored,
        )
        FailureKind.RateLimited -> FailureLine(
            Tone.Info,
            stringResource(R.string.status_asked_to_wait, service),
            detail,
        )
        // Unreadable ignores both the snapshot and the stored error and always gives the fixed
        // needs-update line.
        FailureKind.Unreadable -> FailureLine(
            Tone.Critical,
            stringResource(R.string.status_cant_read, service),
            stringResource(R.string.status_needs_update),
        )
        FailureKind.BlockedBySite -> FailureLine(
            Tone.Info,
            stringResource(R.string.status_blocked, service),
            detail,
        )
        is FailureKind.ServiceDown -> FailureLine(
            Tone.Info,
            stringResource(R.string.status_having_trouble, service),
            detail,
        )
        FailureKind.Unknown -> FailureLine(
            Tone.Critical,
            stringResource(R.string.status_couldnt_update),
            withStored,
        )
    }
}

/** The account's title for its current problem, or null while it has none. */
@Composable
fun AccountState.failureTitle(): String? {
    // An account with no failure has no title, which lets callers test the result for null.
    val failure = failure ?: return null
    return failureLine(this, failure).title
}

/** Container and on-container colours for a tone. */
@Composable
private fun Tone.colors(): Pair<Color, Color> {
    val colors = MaterialTheme.colorScheme
    return when (this) {
        Tone.Critical -> colors.errorContainer to colors.onErrorContainer
        Tone.Warning -> colors.tertiaryContainer to colors.onTertiaryContainer
        Tone.Info -> colors.secondaryContainer to colors.onSecondaryContainer
    }
}

/**
 * Offline gets the cloud-off icon; every other kind, including ServiceDown and Unknown, gets the
 * generic warning icon.
 */
private fun FailureKind.icon(): Int = when (this) {
    FailureKind.Offline -> R.drawable.ic_cloud_off
    else -> R.drawable.ic_warning
}

/**
 * The problem as one compact line. Its button reconnects for sign-in failures and otherwise
 * shows the error details.
 */
@Composable
fun FailureStatus(
    state: AccountState,
    onReconnect: () -> Unit,
    onShowError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A state without a failure draws nothing at all, so callers can place this unconditionally.
    val failure = state.failure ?: return
    val line = failureLine(state, failure)
    val (container, onContainer) = line.tone.colors()
    // This one flag picks both the button's action and its label, so a Reconnect label can never
    // trigger the details action.
    val isSignIn = failure.kind == FailureKind.SignIn

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = container,
        contentColor = onContainer,
        shape = MaterialTheme.shapes.large,
    ) {
        Row(
            modifier = Modifier.padding(
                start = MaterialTheme.spacing.m,
                top = MaterialTheme.spacing.s,
                bottom = MaterialTheme.spacing.s,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        ) {
            // The icon carries no content description; the title text next to it already states
            // the problem.
            Icon(painterResource(failure.kind.icon()), contentDescription = null, modifier = Modifier.size(IconSizes.medium))
            // The weighted column takes the leftover width, pushing the button to the row's end
            // however long the title is.
            Column(modifier = Modifier.weight(1f)) {
                Text(line.title, style = MaterialTheme.typography.titleSmall)
                if (line.detail.isNotEmpty()) {
                    Text(line.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The label is tinted with the container's content colour, so it stays readable on the
            // tone's background instead of using the default button colour.
            TextButton(onClick = if (isSignIn) onReconnect else onShowError) {
                Text(
                    stringResource(if (isSignIn) R.string.feedback_reconnect else R.string.status_details),
                    color = onContainer,
                )
            }
        }
    }
}

/**
 * The problem as a full warning panel with its actions. [showsTitle] says whether the panel
 * shows the title itself.
 */
@Composable
fun FailureBanner(
    state: AccountState,
    showsTitle: Boolean,
    onReconnect: () -> Unit,
    onRetry: () -> Unit,
    onShowError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // As with the status row, the banner draws nothing when the state has no failure.
    val failure = state.failure ?: return
    val line = failureLine(state, failure)
    val (container, onContainer) = line.tone.colors()

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = container,
        contentColor = onContainer,
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Column(
            modifier = Modifier.padding(
                start = MaterialTheme.spacing.xl,
                end = MaterialTheme.spacing.m,
                top = MaterialTheme.spacing.xl,
                bottom = MaterialTheme.spacing.m,
            ),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(end = MaterialTheme.spacing.s),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
            ) {
                Icon(painterResource(failure.kind.icon()), contentDescription = null, modifier = Modifier.size(IconSizes.medium))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs)) {
                    // When showsTitle is false only the detail text appears. If the detail is also
                    // empty, the text column is left with no text.
                    if (showsTitle) Text(line.title, style = MaterialTheme.typography.titleMedium)
                    if (line.detail.isNotEmpty()) {
                        Text(line.detail, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s, Alignment.End),
            ) {
                // Details is always offered. The second button depends on the kind: Reconnect for
                // sign-in failures, Try again for everything else.
                TextButton(onClick = onShowError) {
                    Text(stringResource(R.string.status_details), color = onContainer)
                }
                if (failure.kind == FailureKind.SignIn) {
                    Button(onClick = onReconnect) { Text(stringResource(R.string.feedback_reconnect)) }
                } else {
                    // Try again is disabled while the account is refreshing, so a tap cannot start
                    // a second refresh on top of a running one.
                    Button(onClick = onRetry, enabled = !state.isRefreshing) {
                        Text(stringResource(R.string.feedback_try_again_now))
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet explaining a connection failure: what happened, technical details to copy, and the
 * actions that can help.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ErrorDetailsSheet(
    state: AccountState,
    failure: ConnectionFailure,
    onReconnect: () -> Unit,
    onRetry: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Sending feedback goes through the handler read from LocalReportFeedback, so the surrounding
    // composition decides what reporting does.
    val reportFeedback = LocalReportFeedback.current
    // With the partially expanded state skipped, the sheet opens straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both flags are remembered for as long as the sheet stays composed. isRetrying drives the
    // retry button's spinner and enabled state. didCopy switches the copy button to its "copied"
    // look, and nothing here sets it back.
    var isRetrying by remember { mutableStateOf(false) }
    var didCopy by remember { mutableStateOf(false) }
    val provider = state.account.provider
    val service = state.account.serviceName
    val message = state.errorText() ?: ""
    val generic = stringResource(R.string.feedback_couldnt_update, service)
    // The header uses the first failure's time of day, in the device's 12- or 24-hour format. The
    // "last try" row below uses the latest failure, with date and abbreviated month.
    val time = DateFormat.getTimeFormat(context).format(Date(failure.firstFailedAt))
    val explanation = when (failure.kind) {
        FailureKind.Unreadable -> stringResource(R.string.feedback_explain_unreadable, service)
        FailureKind.Offline -> stringResource(R.string.feedback_explain_offline, service)
        FailureKind.SignIn -> stringResource(R.string.feedback_explain_sign_in, service)
        FailureKind.BlockedBySite -> stringResource(R.string.feedback_explain_blocked, service)
        FailureKind.RateLimited -> stringResource(R.string.feedback_explain_rate_limited, service)
        is FailureKind.ServiceDown -> stringResource(R.string.feedback_explain_service_down, service, (failure.kind as FailureKind.ServiceDown).status)
        FailureKind.Unknown -> stringResource(R.string.feedback_explain_unknown, service)
    }
    val since = DateUtils.formatDateTime(
        context,
        failure.lastFailedAt,
        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH,
    )

    // Hides the sheet, then dismisses it and runs [then].
    fun close(then: () -> Unit = {}) {
        // invokeOnCompletion runs after the hide animation ends, and also if the hide coroutine is
        // cancelled. onDismiss therefore always follows, and [then] runs after the sheet is
        // dismissed, never before.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            onDismiss()
            then()
        }
    }

    // Reporting uses the same generic title shown in the header and leaves the sheet open.
    fun report() {
        reportFeedback(FeedbackContext.failure(generic, provider, failure))
    }

    // A swipe or scrim tap calls onDismiss directly, because the sheet hides itself in that case;
    // close is only for the buttons.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The column scrolls, so long technical details and all the buttons stay reachable on
        // short screens.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = MaterialTheme.spacing.xxl, end = MaterialTheme.spacing.xxl, bottom = MaterialTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l)) {
                ProviderMark(provider, size = ProviderMarkSize.large)
                Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                    Text(generic, style = MaterialTheme.typography.headlineSmall)
                    // With attempts = 3 the stamp uses the attempts string with the time and 3;
                    // with 1 (or 0) it uses the plain "since" string with the time only.
                    val stamp = if (failure.attempts > 1) {
                        stringResource(R.string.feedback_since_attempts, time, failure.attempts)
                    } else {
                        stringResource(R.string.feedback_since, time)
                    }
                    Text(
                        stamp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            DetailsCard(
                title = stringResource(R.string.feedback_what_happened),
                content = {
                    Text(explanation, style = MaterialTheme.typography.bodyLarge)
                },
            )

            // The copied text is the error ID line, then the technical text if present, then the
            // response text if present. The response text is prefixed with a newline, so a blank
            // line separates it. listOfNotNull drops the missing parts rather than printing
            // "null".
            DetailsCard(
                title = stringResource(R.string.feedback_technical_details),
                trailing = {
                    TextButton(
                        onClick = {
                            val text = listOfNotNull(
                                "Error ID: ${failure.reference}",
                                failure.technical,
                                failure.responseText?.let { "\n$it" },
                            ).joinToString("\n")
                            scope.launch { clipboard.setClipEntry(ClipData.newPlainText(null, text).toClipEntry()) }
                            didCopy = true
                        },
                    ) {
                        Icon(
                            painterResource(if (didCopy) R.drawable.ic_check else R.drawable.ic_content_copy),
                            contentDescription = null,
                            modifier = Modifier.size(ButtonDefaults.IconSize),
                        )
                        Text(
                            stringResource(if (didCopy) R.string.feedback_copied else R.string.feedback_copy),
                            Modifier.padding(start = ButtonDefaults.IconSpacing),
                        )
                    }
                },
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
                        // The error ID row always appears. The request and response rows appear
                        // only when a last exchange was recorded.
                        TechnicalRow(stringResource(R.string.feedback_error_id), failure.reference)
                        failure.lastExchange?.let { exchange ->
                            TechnicalRow(
                                stringResource(R.string.feedback_request),
                                "${exchange.method} ${exchange.host}${exchange.path}",
                            )
                            // The response shows the HTTP code and the body size, e.g. "HTTP 503 ·
                            // 1.2 kB". Without a status it falls back to the transport error, and
                            // without either to a dash.
                            TechnicalRow(
                                stringResource(R.string.feedback_response),
                                exchange.status?.let { code ->
                                    "HTTP $code · ${Formatter.formatShortFileSize(context, exchange.byteCount)}"
                                } ?: exchange.transportError ?: "—",
                            )
                        }
                        // The message row uses the stored error text, or an empty string when
                        // there is none.
                        TechnicalRow(stringResource(R.string.feedback_message), message)
                        TechnicalRow(stringResource(R.string.feedback_last_try), since)
                    }
                },
            )

            Column(modifier = Modifier.padding(top = MaterialTheme.spacing.s), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
                // One shared modifier gives every action button full width and the standard
                // minimum height, so the two stacked buttons match.
                val fullWidth = Modifier.fillMaxWidth().height(ButtonDefaults.MinHeight)
                // For sign-in failures Reconnect is the filled primary button and Send feedback
                // the tonal one. For other kinds, Send feedback becomes primary and Try again
                // tonal.
                if (failure.kind == FailureKind.SignIn) {
                    // Reconnect first hides and dismisses the sheet through close, then calls
                    // onReconnect.
                    Button({ close(onReconnect) }, fullWidth) { Text(stringResource(R.string.feedback_reconnect)) }
                    FilledTonalButton(::report, fullWidth) {
                        Text(stringResource(R.string.feedback_send))
                    }
                } else {
                    Button(::report, fullWidth) {
                        Text(stringResource(R.string.feedback_send))
                    }
                    FilledTonalButton(
                        {
                            // isRetrying is set before the coroutine starts, so the button is
                            // disabled and shows the spinner on the very next frame. After onRetry
                            // returns, the flag is cleared and the sheet closes, whether or not
                            // the retry worked.
                            isRetrying = true
                            scope.launch {
                                onRetry()
                                isRetrying = false
                                close()
                            }
                        },
                        fullWidth,
                        enabled = !isRetrying,
                    ) {
                        if (isRetrying) {
                            // The spinner is 1.5 times the button icon size, so it fits the button
                            // in place of the label.
                            CircularProgressIndicator(Modifier.size(ButtonDefaults.IconSize * 1.5f))
                        } else {
                            Text(stringResource(R.string.feedback_try_again_now), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
            // The footer pairs a lock icon with the note about secrets, centred under the actions.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s, Alignment.CenterHorizontally),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(
                    painterResource(R.drawable.ic_lock),
                    contentDescription = null,
                    modifier = Modifier.size(IconSizes.small),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.feedback_no_secrets),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** A titled card with an optional trailing action in its header. */
@Composable
private fun DetailsCard(
    title: String,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        // The card has no top padding; the fixed-height header row supplies the space above the
        // title.
        Column(modifier = Modifier.padding(start = MaterialTheme.spacing.l, end = MaterialTheme.spacing.s, bottom = MaterialTheme.spacing.l)) {
            // The header height is the minimum button height plus a small gap, so cards with and
            // without a trailing button have the same header height.
            Row(
                modifier = Modifier.height(ButtonDefaults.MinHeight + MaterialTheme.spacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted title fills the width and pushes any trailing action to the card's
                // end.
                Text(
                    title,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                trailing()
            }
            Column(modifier = Modifier.padding(end = MaterialTheme.spacing.s)) {
                content()
            }
        }
    }
}

/**
 * Lays out one label/value pair: the muted label on the left and the value right-aligned in the
 * remaining width. The value can be selected for copying and is cut at three lines.
 */
@Composable
private fun TechnicalRow(title: String, value: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m)) {
        Text(title, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        SelectionContainer(Modifier.weight(1f)) {
            Text(
                value,
                Modifier.fillMaxWidth(),
                color = Color.Unspecified,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
                maxLines = 3,
            )
        }
    }
}
