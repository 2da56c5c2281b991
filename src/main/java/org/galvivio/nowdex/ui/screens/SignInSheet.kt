/*
 * Shows a modal bottom sheet where the user starts a provider's browser sign-in, watches it wait
 * for approval, and can paste back a code the sign-in page shows. The passed ConnectState decides
 * what appears: its error, userCode and isConnecting choose the visible parts. The sheet itself
 * only keeps the typed code and its invalid flag. Actions leave through callbacks. onSignIn gets a
 * URL opener and a function that hides the sheet with animation before calling onDismiss. onCancel
 * stops a running sign-in, and onSubmitCode gets the trimmed pasted code.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.isReportable
import org.galvivio.nowdex.ui.ConnectState
import org.galvivio.nowdex.ui.IconSizes
import org.galvivio.nowdex.ui.LocalReportFeedback
import org.galvivio.nowdex.ui.ProviderMark
import org.galvivio.nowdex.ui.ProviderMarkSize
import org.galvivio.nowdex.ui.message
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Bottom sheet for a provider that connects through a browser sign-in: open the sign-in page, wait
 * for the approval, or paste the code the page shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInSheet(
    provider: Provider,
    state: ConnectState,
    onSignIn: (openUrl: (String) -> Unit, onConnected: () -> Unit) -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    onSubmitCode: (String) -> Unit,
) {
    // Saveable, so a rotation while waiting for approval keeps what was typed.
    var code by rememberSaveable { mutableStateOf("") }
    // Set only by submitting a blank code, and cleared by any edit to the field.
    var codeInvalid by rememberSaveable { mutableStateOf(false) }
    // Opens the sheet fully, with no half-height resting stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Tied to this composition and used only to run the hide animation in close().
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val onReportFeedback = LocalReportFeedback.current
    // One muted colour, shared by the body text and the footnote.
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant

    fun close() {
        // The hide animation runs first, and dismissal is reported only after it ends. If the hide
        // did not finish and the sheet is still visible, for example when the coroutine was
        // cancelled, onDismiss is not called.
        scope.launch { sheetState.hide() }.invokeOnCompletion { if (!sheetState.isVisible) onDismiss() }
    }

    // A swipe or scrim tap has already moved the sheet, so dismissal goes straight to onDismiss
    // without close().
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Scrolls so the paste field and footnote stay reachable on short screens or with the
        // keyboard open.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = MaterialTheme.spacing.xxl, end = MaterialTheme.spacing.xxl, bottom = MaterialTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xl),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProviderMark(provider, size = ProviderMarkSize.large)
                Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                    Text(stringResource(R.string.connect_title, provider.displayName), style = MaterialTheme.typography.titleLarge)
                    // Uses the provider's own sign-in body string when its signIn defines one, and
                    // the generic body otherwise, including when signIn is null.
                    Text(
                        stringResource(provider.signIn?.body ?: R.string.sign_in_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = secondary,
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
                // Numbers the steps from the list index plus one, so they read "1. …" and "2. …".
                // Each string is formatted with the provider's display name.
                listOf(R.string.sign_in_step_browser, R.string.sign_in_step_return).forEachIndexed { index, step ->
                    Text("${index + 1}. " + stringResource(step, provider.displayName), style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Shown in both the waiting and the idle layout. The message is built from the display
            // name, the key kind and whether the provider has any regions.
            state.error?.let { error ->
                Text(
                    error.message(provider.displayName, provider.keyKind, provider.regions.isNotEmpty()),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only reportable errors offer the feedback button. The report carries the text,
                // provider, error and the state's exchanges.
                if (error.isReportable) {
                    // Resolved during composition because stringResource cannot be called inside
                    // the onClick lambda.
                    val description = stringResource(R.string.feedback_couldnt_connect, provider.displayName)
                    TextButton(
                        onClick = { onReportFeedback(FeedbackContext.connectFailed(description, provider, error, state.exchanges)) },
                        content = SignInSheetSingletons.reportLabel,
                    )
                }
            }

            // The user code appears above either the waiting row or the start button whenever the
            // state carries one.
            state.userCode?.let { Text(stringResource(R.string.sign_in_code_label, it), style = MaterialTheme.typography.titleMedium) }
            // While connecting, the start button is replaced by a spinner, a waiting message and
            // cancel, so a second sign-in cannot be started from this sheet.
            if (state.isConnecting) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(IconSizes.small))
                    // Weight makes the message take the spare width, which pushes cancel to the
                    // row's end.
                    Text(stringResource(R.string.waiting_for_approval), modifier = Modifier.weight(1f))
                    TextButton(onClick = onCancel, content = SignInSheetSingletons.cancelLabel)
                }
            } else {
                // onSignIn receives two functions. The first opens a given URL through the
                // platform URI handler. The trailing lambda is the onConnected callback, which
                // closes the sheet.
                Button(
                    onClick = { onSignIn({ uriHandler.openUri(it) }) { close() } },
                    modifier = Modifier.fillMaxWidth().height(ButtonDefaults.MinHeight),
                ) {
                    Text(stringResource(R.string.continue_to, provider.displayName), style = MaterialTheme.typography.titleMedium)
                }
            }

            // While a sign-in is under way, its page may show a code instead of returning to the app; it is pasted here.
            if (state.isConnecting && provider.signIn?.deviceUrl == null) Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
                // Shown when signIn is null as well as when it has no deviceUrl, because the safe
                // call then yields null too.
                Text(stringResource(R.string.sign_in_paste_title), style = MaterialTheme.typography.titleSmall)
                // Editing clears the invalid flag at once, so the error text disappears on the
                // next keystroke.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it; codeInvalid = false },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = codeInvalid,
                    label = SignInSheetSingletons.codeLabel,
                    supportingText = if (codeInvalid) SignInSheetSingletons.invalidCodeText else null,
                )
                // Empty or whitespace-only input only flags the field. Any other input is trimmed
                // before it is sent, so "  abc " arrives as "abc".
                OutlinedButton(
                    onClick = { if (code.isBlank()) codeInvalid = true else onSubmitCode(code.trim()) },
                    content = SignInSheetSingletons.submitCodeLabel,
                )
            }

            // The footnote is shown in every state, below whichever layout is active.
            Text(stringResource(R.string.sign_in_footnote), style = MaterialTheme.typography.bodySmall, color = secondary)
        }
    }
}
