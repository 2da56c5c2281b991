/*
 * Provides the app's feedback flow in Compose: a host that hands an opener to its content, an
 * optional shake prompt, and a bottom-sheet composer that builds and posts a FeedbackReport. Any
 * trigger calls the opener with a FeedbackContext. The opener may swap in the app's recent
 * failures, then stores the context and the editable response text on the view model. The host
 * shows the composer while that context is non-null, and dismissing clears it. The composer keeps
 * the draft in saveable state and posts on a coroutine. Once the post returns it shows a
 * confirmation with the report's reference and time.
 */
package org.galvivio.nowdex.ui

import android.hardware.Sensor
import android.hardware.SensorManager
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.FeedbackDevice
import org.galvivio.nowdex.data.FeedbackKind
import org.galvivio.nowdex.data.FeedbackReport
import org.galvivio.nowdex.data.FeedbackTransport
import org.galvivio.nowdex.ui.theme.spacing
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Opens the composer for an in-context report. */
val LocalReportFeedback = staticCompositionLocalOf<(FeedbackContext) -> Unit> { {} }

/**
 * App-wide feedback UI: exposes [content] plus the in-context composer trigger, and optionally
 * listens for a shake that asks whether to report a problem or share a suggestion.
 */
@Composable
fun FeedbackHost(
    shakeEnabled: Boolean,
    recentFailures: () -> FeedbackContext?,
    content: @Composable () -> Unit,
) {
    // viewModel() scopes the model to the current ViewModelStoreOwner, so the open context and the
    // response text outlive configuration changes rather than living in the composition.
    val model: FeedbackModel = viewModel()
    val composing = model.composing
    // Saveable so an open shake prompt is shown again after the activity is recreated.
    var shakePrompt by rememberSaveable { mutableStateOf(false) }
    // The report lambda below is remembered once, so it reads recentFailures through this holder
    // to get the latest supplier rather than the one from the first composition.
    val currentFailures by rememberUpdatedState(recentFailures)

    // Stable open callback shared by every trigger site. Problem reports opened without a specific
    // error take the app's recent failures, keeping the caller's "about".
    val report: (FeedbackContext) -> Unit = remember {
        { context ->
            val recent =
                if (context.kind == FeedbackKind.Problem && !context.hasError && context.attachesRecentFailures) {
                    // Only a Problem with no error of its own that allows recent failures pulls
                    // them in; every other context passes through unchanged.
                    currentFailures()
                } else {
                    null
                }
            // Example: a caller opens a problem with about "X" and no error; if recent failures
            // exist, they are used with about replaced by "X"; if the supplier returns null, the
            // caller's context is used as is.
            val prepared = recent?.copy(about = context.about) ?: context
            // The response is seeded before composing is set, so the composer's first composition
            // already sees the text; contexts without a response get an empty string.
            model.response = prepared.response ?: ""
            model.composing = prepared
        }
    }

    // Content is provided first, so the prompt and the sheet declared after it are composed on top
    // of the app's UI.
    CompositionLocalProvider(LocalReportFeedback provides report, content)

    // The listener leaves the composition while the composer or the prompt is showing, and its
    // effect then unregisters the sensor listener, so shakes can't stack prompts.
    if (shakeEnabled && composing == null && !shakePrompt) {
        ShakeListener(onShake = { shakePrompt = true })
    }

    if (shakePrompt) {
        // Both choices go through the same report opener as in-context triggers, so a shake-opened
        // problem follows the same recent-failures rule.
        AlertDialog(
            onDismissRequest = { shakePrompt = false },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // The prompt is closed before opening the composer; composing is then
                    // non-null, so the shake listener stays off.
                    TextButton(
                        onClick = {
                            shakePrompt = false
                            report(FeedbackContext.problem())
                        },
                    ) {
                        Text(stringResource(R.string.feedback_report_problem))
                    }
                    TextButton(
                        onClick = {
                            shakePrompt = false
                            report(FeedbackContext.suggestion())
                        },
                    ) {
                        Text(stringResource(R.string.feedback_share_suggestion))
                    }
                    // Cancel only closes the prompt, and the listener is composed again on the
                    // next composition.
                    TextButton(onClick = { shakePrompt = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            },
            title = { Text(stringResource(R.string.feedback_shake_title)) },
            text = { Text(stringResource(R.string.feedback_shake_body)) },
        )
    }

    // The composer's presence depends only on model.composing; its onDismiss clears that field,
    // which removes the sheet.
    if (composing != null) {
        FeedbackComposer(
            initial = composing,
            response = model.response,
            onResponseChange = { model.response = it },
            onDismiss = { model.composing = null },
        )
    }
}

/**
 * Bottom-sheet form for one report. It keeps its own draft state and switches between three views:
 * the main form, the response editor, and the confirmation once sent. The response text itself is
 * owned by the caller through response and onResponseChange.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun FeedbackComposer(
    initial: FeedbackContext,
    response: String,
    onResponseChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The application context is used for the device snapshot, so the remembered value is not tied
    // to the activity.
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Seeded once from the context; the user can switch kinds, and send() decides which fields
    // travel from the kind at send time.
    var kind by rememberSaveable { mutableStateOf(initial.kind) }
    var message by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Attachments are opt-out: each starts included and can be unticked before sending.
    var includeError by rememberSaveable { mutableStateOf(true) }
    // The response opt-out is separate from the response text, so unticking keeps any edits made
    // in the editor.
    var includeResponse by rememberSaveable { mutableStateOf(true) }
    var includeDevice by rememberSaveable { mutableStateOf(true) }
    var editingResponse by rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable: the send coroutine runs in the composition's scope and does
    // not outlive it, so a restored sheet starts out not sending.
    var isSending by remember { mutableStateOf(false) }
    // Saveable so the error hint survives recreation; it is cleared when the user types or sends
    // again.
    var sendFailed by rememberSaveable { mutableStateOf(false) }
    // Non-null once the report is accepted: the sheet then shows a confirmation.
    var sentAt by rememberSaveable { mutableStateOf<Long?>(null) }
    // Resolved once and kept across configuration changes, since it is quoted on the confirmation.
    val reference = rememberSaveable { initial.reference ?: FeedbackContext.makeReference() }
    // The device summary is taken once while the composer is open, and the same object is shown in
    // the row and attached to the report.
    val device = remember { FeedbackDevice.current(appContext) }
    val isProblem = kind == FeedbackKind.Problem
    // A message of only spaces can't be sent; the in-flight check also stops a second tap from
    // posting twice.
    val canSend = message.isNotBlank() && !isSending
    // The sheet can't be swiped away while sending or while a typed message would be lost.
    val canDismiss by rememberUpdatedState(!isSending && (message.isBlank() || sentAt != null))
    // The sheet state keeps the confirmValueChange lambda, so canDismiss is read through an
    // updated-state holder to veto a change to Hidden with the current value.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || canDismiss },
    )

    // Takes a snapshot of the form into a FeedbackReport. Fields that only apply to problems are
    // dropped for suggestions even if their boxes are ticked. The message and email are trimmed,
    // and an email of only spaces becomes null. An empty response is sent as null even when
    // included.
    fun send() {
        if (!canSend) return
        val report = FeedbackReport(
            reference,
            kind,
            message.trim(),
            email.trim().ifEmpty { null },
            Instant.now(),
            if (isProblem) initial.about else null,
            if (isProblem && includeError) initial.errorDetail else null,
            if (isProblem && includeResponse && response.isNotEmpty()) response else null,
            if (includeDevice) device else null,
        )
        // Flags are set before launching so the inputs, the close button and the send button
        // disable on the same frame.
        isSending = true
        sendFailed = false
        // The coroutine belongs to the composer's scope and is cancelled if the composer leaves
        // the composition.
        scope.launch {
            try {
                FeedbackTransport.post(report)
                // The confirmation time comes from the report's own createdAt, so the shown time
                // matches the timestamp that was sent.
                sentAt = report.createdAt.toEpochMilli()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure keeps the draft and shows the error hint under the message;
                // the user can retry with the same reference.
                sendFailed = true
            }
            // Reached after a success or an ordinary failure, turning the send button back on.
            isSending = false
        }
    }

    // onDismissRequest fires when the sheet is hidden by a swipe, an outside tap or back; hiding
    // is subject to confirmValueChange above.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Copied to a local so the delegated property can be smart-cast to non-null.
        val sent = sentAt
        if (sent != null) {
            FeedbackSent(
                reference = reference,
                about = if (isProblem) initial.about else null,
                sentAt = sent,
                onDone = onDismiss,
            )
            // Once sent, the confirmation replaces the whole form.
            return@ModalBottomSheet
        }
        val original = initial.response
        // The editor needs the original answer as its restore target, so it only opens when the
        // context arrived with a response.
        if (editingResponse && original != null) {
            // While editing, back returns to the form instead of closing the sheet.
            BackHandler { editingResponse = false }
            ResponseEditor(
                text = response,
                original = original,
                onChange = onResponseChange,
                onBack = { editingResponse = false },
            )
            return@ModalBottomSheet
        }
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    start = MaterialTheme.spacing.xxl,
                    end = MaterialTheme.spacing.xxl,
                    bottom = MaterialTheme.spacing.l,
                ),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Closing is blocked only while sending; a typed but unsent message is discarded
                // by this button.
                IconButton(onClick = onDismiss, enabled = !isSending) {
                    Icon(
                        painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.cancel),
                    )
                }
                Text(
                    stringResource(
                        if (isProblem) R.string.feedback_report_problem else R.string.feedback_share_suggestion,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = MaterialTheme.spacing.s),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The indicator takes the send button's place while the post is in flight.
                if (isSending) {
                    LoadingIndicator(Modifier.size(ButtonDefaults.IconSize))
                } else {
                    // send() checks canSend again, so a stale click after the state changed does
                    // nothing.
                    Button(onClick = ::send, enabled = canSend) {
                        Text(stringResource(R.string.feedback_send))
                    }
                }
            }

            // One segment per FeedbackKind entry; the index and count pick each segment's shape.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                FeedbackKind.entries.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = kind == option,
                        onClick = { kind = option },
                        shape = SegmentedButtonDefaults.itemShape(index, FeedbackKind.entries.size),
                        enabled = !isSending,
                        label = {
                            Text(
                                stringResource(
                                    if (option == FeedbackKind.Problem) R.string.feedback_problem
                                    else R.string.feedback_suggestion,
                                ),
                                maxLines = 1,
                            )
                        },
                    )
                }
            }

            // This branch leaves the composition while the editor is open, so coming back from the
            // editor creates a new requester and focuses the message again.
            val focusRequester = remember { FocusRequester() }
            LaunchedEffect(Unit) { focusRequester.requestFocus() }

            // The message starts empty each time the composer opens; editing it also clears a
            // previous send failure.
            OutlinedTextField(
                value = message,
                onValueChange = {
                    message = it
                    sendFailed = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                enabled = !isSending,
                placeholder = {
                    Text(
                        stringResource(
                            if (isProblem) R.string.feedback_what_went_wrong else R.string.feedback_what_better,
                        ),
                    )
                },
                supportingText = {
                    Text(
                        stringResource(
                            if (sendFailed) R.string.feedback_send_failed else R.string.feedback_one_sentence,
                        ),
                    )
                },
                isError = sendFailed,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 12,
                minLines = 4,
            )

            Column {
                SectionHeader(stringResource(R.string.feedback_sent_with))
                // Rows are built as lambdas taking ListItemShapes, so the shape each row gets is
                // supplied by SegmentedGroup rather than chosen here.
                SegmentedGroup(
                    buildList<@Composable (ListItemShapes) -> Unit> {
                        val errorLabel = initial.errorLabel
                        // The error row needs a Problem, a label to show, and an error; without a
                        // label the error is still sent when ticked.
                        if (isProblem && errorLabel != null && initial.hasError) {
                            add {
                                AttachmentItem(
                                    title = stringResource(R.string.feedback_error),
                                    value = errorLabel,
                                    checked = includeError,
                                    shapes = it,
                                    onToggle = { includeError = !includeError },
                                )
                            }
                        }
                        // Shown whenever the context arrived with a response, even if the text has
                        // since been cleared; an empty text is dropped at send time.
                        if (isProblem && initial.response != null) {
                            // A row counts as edited by comparing the current text with the
                            // context's original, so restoring the original clears the mark.
                            add { shapes ->
                                ResponseItem(
                                    title = stringResource(
                                        if (initial.isLatestResponse) R.string.feedback_latest_response
                                        else R.string.feedback_response,
                                    ),
                                    edited = response != initial.response,
                                    checked = includeResponse,
                                    shapes = shapes,
                                    onToggle = { includeResponse = !includeResponse },
                                    onOpen = { editingResponse = true },
                                )
                            }
                        }
                        // The device row is present for both kinds, and its tick applies to
                        // suggestions too.
                        add {
                            AttachmentItem(
                                title = stringResource(R.string.feedback_app_device),
                                value = device.summary,
                                checked = includeDevice,
                                shapes = it,
                                onToggle = { includeDevice = !includeDevice },
                            )
                        }
                    },
                )
            }

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending,
                label = { Text(stringResource(R.string.feedback_email)) },
                leadingIcon = { Icon(painterResource(R.drawable.ic_mail), contentDescription = null) },
                supportingText = if (isProblem && email.isBlank()) {
                    { Text(stringResource(R.string.feedback_no_email)) }
                } else {
                    null
                },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Email,
                ),
                singleLine = true,
            )

            // The note is tied to the same condition as having an error at all, even if the error
            // row is unticked.
            if (isProblem && initial.hasError) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_lock),
                        contentDescription = null,
                        modifier = Modifier.size(IconSizes.small),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        stringResource(R.string.feedback_secrets_removed),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The response row: opens the editor on tap, with a checkbox to opt out of the attachment.
 * Shapes are the caller's position in the segmented group.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ResponseItem(
    title: String,
    edited: Boolean,
    checked: Boolean,
    shapes: ListItemShapes,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    // Resolved here because stringResource is composable and the semantics block below is not.
    val includeLabel = stringResource(R.string.feedback_include_response)
    // The row and its checkbox are separate targets: tapping the row opens the editor, and only
    // the checkbox toggles inclusion.
    SegmentedListItem(
        onClick = onOpen,
        shapes = shapes,
        leadingContent = {
            Checkbox(
                checked = checked,
                onCheckedChange = { onToggle() },
                modifier = Modifier.semantics { contentDescription = includeLabel },
            )
        },
        trailingContent = { Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null) },
        supportingContent = {
            Text(stringResource(if (edited) R.string.feedback_edited else R.string.feedback_preview))
        },
        colors = segmentedColors(),
    ) {
        Text(title)
    }
}

/** Review and edit the answer that will travel with the report. Replaces the form while open. */
@Composable
private fun ResponseEditor(
    text: String,
    original: String,
    onChange: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Changes go straight to the caller through onChange, so there is no separate save step;
    // leaving keeps the edits.
    Column(
        modifier = Modifier.padding(
            start = MaterialTheme.spacing.l,
            end = MaterialTheme.spacing.l,
            bottom = MaterialTheme.spacing.l,
        ),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Returns to the form without undoing edits; Restore is the only way back to the
            // original.
            IconButton(onClick = onBack) {
                Icon(
                    painterResource(R.drawable.ic_arrow_back),
                    contentDescription = stringResource(R.string.back),
                )
            }
            Text(
                stringResource(R.string.feedback_response),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = MaterialTheme.spacing.s),
                style = MaterialTheme.typography.titleLarge,
            )
            // Restores the original answer.
            TextButton(onClick = { onChange(original) }, enabled = text != original) {
                Text(stringResource(R.string.feedback_restore))
            }
        }
        // Monospace, no capitalisation and no autocorrect so the answer can be edited without the
        // keyboard altering its text; the height is bounded between 240 and 480 dp.
        OutlinedTextField(
            value = text,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 240.dp, max = 480.dp),
            textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
            ),
        )
        Text(
            stringResource(R.string.feedback_response_footnote),
            modifier = Modifier.padding(horizontal = MaterialTheme.spacing.xs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** A checkbox row with a title and a one-line value, toggled by tapping anywhere on it. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun AttachmentItem(
    title: String,
    value: String,
    checked: Boolean,
    shapes: ListItemShapes,
    onToggle: () -> Unit,
) {
    // Passing null to onCheckedChange leaves the checkbox without its own click handling, so the
    // whole row handles the toggle through onClick.
    SegmentedListItem(
        onClick = onToggle,
        shapes = shapes,
        leadingContent = { Checkbox(checked = checked, onCheckedChange = null) },
        supportingContent = {
            Text(value, overflow = TextOverflow.MiddleEllipsis, maxLines = 1)
        },
        colors = segmentedColors(),
    ) {
        Text(title)
    }
}

/** The confirmation shown once a report is accepted, with the reference to quote. */
@Composable
private fun FeedbackSent(reference: String, about: String?, sentAt: Long, onDone: () -> Unit) {
    // The activity context is used so the time format follows the user's 12 or 24 hour setting.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(
                start = MaterialTheme.spacing.xxl,
                end = MaterialTheme.spacing.xxl,
                bottom = MaterialTheme.spacing.l,
            ),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(ProviderMarkSize.large)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_check),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.feedback_report_sent), style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(R.string.feedback_thanks),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The reference row always comes first, and the about row appears only when about is
        // non-null, which the composer passes just for problems.
        SegmentedGroup(
            buildList<@Composable (ListItemShapes) -> Unit> {
                add { ValueListItem(stringResource(R.string.feedback_reference), reference, it) }
                if (about != null) {
                    add { ValueListItem(stringResource(R.string.feedback_about), about, it) }
                }
                add {
                    // Only the time of day is shown, formatted from the epoch milliseconds saved
                    // as sentAt.
                    ValueListItem(
                        stringResource(R.string.feedback_sent_at),
                        DateFormat.getTimeFormat(context).format(Date(sentAt)),
                        it,
                    )
                }
            },
            Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.feedback_quote_reference),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // Done uses the composer's dismiss path, clearing the model's context and removing the
        // sheet.
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .height(ButtonDefaults.MinHeight),
        ) {
            Text(stringResource(R.string.done))
        }
    }
}

/** Listens to the accelerometer while the app is resumed and calls [onShake] on a shake. */
@Composable
private fun ShakeListener(onShake: () -> Unit) {
    // The activity context is used to look up the sensor service.
    val context = LocalContext.current
    // The detector is made inside the effect, so it calls through this holder to reach the latest
    // onShake without re-registering.
    val currentOnShake by rememberUpdatedState(onShake)
    // The effect body runs on each resume, so each resume builds a new detector and registers it;
    // onPauseOrDispose removes it on pause or when the listener leaves the composition.
    LifecycleResumeEffect(Unit) {
        // getSystemService may return null, so the rest of the effect tolerates a missing manager.
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The detector gets a callback that reads the latest onShake at call time.
        val detector = ShakeDetector { currentOnShake() }
        // On devices without an accelerometer nothing is registered and shake never fires.
        if (sensorManager != null && accelerometer != null) {
            // SENSOR_DELAY_UI asks for a sampling rate suited to user-interface use rather than
            // the fastest rate.
            sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
        onPauseOrDispose { sensorManager?.unregisterListener(detector) }
    }
}
