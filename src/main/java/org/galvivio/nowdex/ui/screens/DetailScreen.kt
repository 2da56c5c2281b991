/*
 * Renders the full page for one connected account from an AccountState as the items of a single
 * LazyColumn inside a Scaffold. The sections run in order: a header, a failure banner and warning,
 * usage meters, forecasts, home-screen visibility switches, balance figures, account facts,
 * actions and a disconnect control. The screen holds no account data of its own: every change
 * leaves through the callbacks passed in, and feedback reports go through a composition local. Two
 * saveable flags open the rename and disconnect-confirmation dialogs, which are drawn after the
 * Scaffold so they sit on top of it. Demo mode disables refresh and swaps the visibility and
 * action sections for a sample-data note.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.forecast
import org.galvivio.nowdex.data.windowKey
import org.galvivio.nowdex.ui.FailureBanner
import org.galvivio.nowdex.ui.ForecastCard
import org.galvivio.nowdex.ui.IconSizes
import org.galvivio.nowdex.ui.LocalReportFeedback
import org.galvivio.nowdex.ui.ProviderMark
import org.galvivio.nowdex.ui.ProviderMarkSize
import org.galvivio.nowdex.ui.SectionHeader
import org.galvivio.nowdex.ui.SegmentedGroup
import org.galvivio.nowdex.ui.SnapshotHeadline
import org.galvivio.nowdex.ui.UsageMeter
import org.galvivio.nowdex.ui.ValueListItem
import org.galvivio.nowdex.ui.failureTitle
import org.galvivio.nowdex.ui.rememberNow
import org.galvivio.nowdex.ui.relativeTime
import org.galvivio.nowdex.ui.segmentedColors
import org.galvivio.nowdex.ui.text
import org.galvivio.nowdex.ui.theme.spacing

/**
 * The detail screen: everything available for one connected account, with its actions
 * grouped in list items.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DetailScreen(
    state: AccountState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onReplaceKey: () -> Unit,
    onRename: (String) -> Unit,
    onShowWindow: (String, Boolean) -> Unit,
    onDisconnect: () -> Unit,
    onShowError: () -> Unit,
    isDemo: Boolean = false,
) {
    // Used only by the platform action row, to open keyUrl outside the app.
    val uriHandler = LocalUriHandler.current
    // Read here because composition locals can only be read during composition, not inside the
    // row's onClick.
    val reportFeedback = LocalReportFeedback.current
    // One value is handed to every meter, forecast and relative-time label below, so they are all
    // computed against the same instant within a composition.
    val now = rememberNow()
    // rememberSaveable keeps the confirmation dialog open across activity recreation, such as a
    // rotation, instead of letting it silently disappear.
    var confirmDisconnect by rememberSaveable { mutableStateOf(false) }
    // Also saveable, so an open rename dialog survives recreation; RenameDialog keeps its own
    // typed text the same way.
    var renaming by rememberSaveable { mutableStateOf(false) }

    val account = state.account
    val provider = account.provider
    val snapshot = state.snapshot
    // Computed once per composition; a null result means the provider has no key page, and the
    // platform action row is then left out.
    val keyUrl = provider.service.keyUrl(account.credentials)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(account.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = onRefresh,
                        enabled = !state.isRefreshing && !isDemo,
                    ) { Icon(painterResource(R.drawable.ic_refresh), contentDescription = stringResource(R.string.refresh_now)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(
                start = MaterialTheme.spacing.l,
                end = MaterialTheme.spacing.l,
                bottom = MaterialTheme.spacing.xxl,
            ),
        ) {
            // Header: provider mark with the headline, the failure or the loading state
            item {
                // Header row with the provider mark followed by exactly one of three texts, chosen
                // by what is known about the account.
                Row(
                    modifier = Modifier.padding(
                        start = MaterialTheme.spacing.s,
                        top = MaterialTheme.spacing.s,
                        bottom = MaterialTheme.spacing.s,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProviderMark(provider, ProviderMarkSize.extraLarge)
                    // Computed before the branch even though it is only read when there is no
                    // snapshot.
                    val failureTitle = state.failureTitle()
                    // A snapshot takes priority over a failure. When both exist, the headline
                    // shows the data still held and the failure appears only in the banner below.
                    if (snapshot != null) {
                        SnapshotHeadline(snapshot, MaterialTheme.typography.headlineSmall)
                    } else if (failureTitle != null) {
                        // Reached only with no snapshot and a non-null failure title: the title is
                        // shown above the generic refresh-failed line.
                        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                            Text(failureTitle, style = MaterialTheme.typography.titleMedium)
                            Text(
                                stringResource(R.string.refresh_failed),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // No snapshot and no failure title, which is the state before the first
                        // result arrives.
                        Text(stringResource(R.string.checking), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            // --- Status banner
            if (state.failure != null) {
                // The banner item exists only while a failure is set, and it is shown whether or
                // not a snapshot is present.
                item {
                    // Passes whether a snapshot exists along with the retry, replace-key and
                    // show-error callbacks, so the banner can offer those actions itself.
                    FailureBanner(
                        state,
                        snapshot != null,
                        onReplaceKey,
                        onRefresh,
                        onShowError,
                        Modifier.padding(top = MaterialTheme.spacing.s, bottom = MaterialTheme.spacing.s),
                    )
                }
            }
            // A warning can only come from a snapshot. With no snapshot there is no warning line,
            // even when a failure is present.
            val warnLabel = snapshot?.warning
            // The item is added only when the label is non-null, so no empty padded row is left
            // behind.
            if (warnLabel != null) item {
                Text(
                    warnLabel.text(),
                    modifier = Modifier.padding(horizontal = MaterialTheme.spacing.s),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Both the header and the card are skipped when there is no snapshot or it has no
            // windows, so an empty section title never appears.
            if (snapshot != null && snapshot.windows.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.section_usage)) }
                item {
                    // All meters share one rounded surface instead of one card each.
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        Column(
                            modifier = Modifier.padding(MaterialTheme.spacing.xl),
                            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xl),
                        ) {
                            // Every window gets a full-size meter in snapshot order, all measured
                            // against the same now.
                            snapshot.windows.forEach { w ->
                                UsageMeter(w, now, compact = false)
                            }
                        }
                    }
                }
            }

            // Windows that have a forecast, paired with it
            val forecasts = (snapshot?.windows ?: emptyList()).mapNotNull { w ->
                w.forecast(now)?.let { fc -> w to fc }
            }
            // forecasts pairs each window with its forecast and drops the windows whose forecast
            // is null. For example, three windows of which only one has a forecast give one pair
            // and one row. An empty list skips the header, the rows and the spacer together.
            if (forecasts.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.forecast_section)) }
                // Emits one lazy item per pair, keyed by index into forecasts, with the content
                // type also looked up from that list.
                items(forecasts.size, contentType = DetailScreenContentTypeLookup(DetailScreenNoContentType, forecasts)) { DetailScreenForecastItem(forecasts)(this, it) }
                item { Spacer(Modifier.height(MaterialTheme.spacing.s)) }
            }

            // Choose which windows are shown on the main screen.
            if (snapshot != null && snapshot.windows.size > 1 && !isDemo) {
                // This section needs a snapshot with at least two windows and a non-demo account;
                // otherwise it is left out entirely.
                item { SectionHeader(stringResource(R.string.section_show_on_home)) }
                item {
                    // Resources are read in composable scope because windowKey needs them to build
                    // each window's key.
                    val resources = LocalContext.current.resources
                    SegmentedGroup(
                        snapshot.windows.map<UsageWindow, @Composable (ListItemShapes) -> Unit> { w ->
                            { shapes ->
                                val key = windowKey(w, resources)
                                // A window counts as shown unless its key is in the account's
                                // hidden set. Tapping sends the key with the opposite state, so
                                // tapping a shown window calls onShowWindow(key, false).
                                val on = key !in account.hiddenWindows
                                // The whole row handles the tap, and the switch has no handler of
                                // its own. The switch only mirrors account.hiddenWindows, so it
                                // flips after the account is updated, not on the tap itself.
                                SegmentedListItem(
                                    onClick = { onShowWindow(key, !on) },
                                    shapes = shapes,
                                    trailingContent = {
                                        Switch(
                                            checked = on,
                                            onCheckedChange = null,
                                        )
                                    },
                                    colors = segmentedColors(),
                                    content = { Text(w.label.text()) },
                                )
                            }
                        },
                    )
                }
                // Spacer separating this group from the balance section.
                item { Spacer(Modifier.height(MaterialTheme.spacing.s)) }
            }

            // Balance figures come only from the snapshot and are skipped when the list is empty.
            if (snapshot != null && snapshot.figures.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.section_balance)) }
                item {
                    // Each figure becomes one read-only label and value row, in list order.
                    SegmentedGroup(
                        snapshot.figures.map<UsageFigure, @Composable (ListItemShapes) -> Unit> { figure ->
                            { shapes -> ValueListItem(figure.label.text(), figure.value.text(), shapes) }
                        },
                    )
                }
            }

            //  Credentials · Connection
            item {
                // Section header for the account facts built below.
                SectionHeader(stringResource(R.string.section_account))
            }
            item {
                // The rows are added in a fixed order: plan, region, base URL, user ID, key,
                // snapshot details and last updated. Only the last-updated row is added
                // unconditionally, so the group is never empty.
                val rows = buildList<@Composable (ListItemShapes) -> Unit> {
                    snapshot?.plan?.let { plan ->
                        add { shapes ->
                            ValueListItem(stringResource(R.string.plan), plan, shapes)
                        }
                    }
                    // The stored region id is matched against the provider's regions. If nothing
                    // matches, or no region is set, no region row is added.
                    val region = provider.regions.firstOrNull { it.id == account.credentials.region }
                    region?.let { r ->
                        add { shapes ->
                            ValueListItem(stringResource(R.string.region), stringResource(r.title), shapes)
                        }
                    }
                    // The base URL row depends on the provider needing one, not on whether the
                    // stored value is empty.
                    if (provider.needsBaseUrl) {
                        add { shapes ->
                            ValueListItem(stringResource(R.string.base_url), account.credentials.baseUrl, shapes)
                        }
                    }
                    // The user ID row is added only when a user ID is stored.
                    if (account.credentials.userId.isNotEmpty()) add { shapes ->
                        ValueListItem(stringResource(R.string.user_id), account.credentials.userId, shapes)
                    }
                    // Providers with a sign-in flow show no key row. The key's label is the
                    // access-token string when a user ID exists, and otherwise the provider's own
                    // key label.
                    if (provider.signIn == null) {
                        // Shows four bullets followed by the key's last four characters: the key
                        // "sk-abcd1234" displays as "••••1234". A key shorter than four characters
                        // appears in full after the bullets.
                        val keyLabel = if (account.credentials.userId.isNotEmpty()) R.string.access_token
                        else provider.keyKind.label
                        add { shapes ->
                            ValueListItem(
                                stringResource(keyLabel),
                                "••••" + account.credentials.key.takeLast(4),
                                shapes,
                            )
                        }
                    }
                    // Extra label and value pairs from the snapshot, appended in the order given.
                    snapshot?.details?.forEach { d ->
                        add { shapes -> ValueListItem(d.label.text(), d.value.text(), shapes) }
                    }
                    // When lastUpdated is null the row reads "not yet"; otherwise it shows the
                    // time relative to the shared now.
                    add { shapes ->
                        val last = state.lastUpdated?.let { relativeTime(it, now) } ?: stringResource(R.string.not_yet)
                        ValueListItem(stringResource(R.string.last_updated), last, shapes)
                    }
                }
                // A single group, so SegmentedGroup can give each row the shape that matches its
                // position.
                SegmentedGroup(rows)
            }
            // Demo accounts get a sample-data note in place of the actions and the disconnect
            // control, so none of those callbacks can be reached in demo mode.
            if (isDemo) {
                item {
                    Text(
                        stringResource(R.string.demo_sample_data),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = MaterialTheme.spacing.s, vertical = MaterialTheme.spacing.l),
                    )
                }
            } else {
                // Actions
                item {
                    // Section header for the action rows.
                    SectionHeader(stringResource(R.string.section_actions))
                }
                item {
                    // Refresh, rename and key rows are always present, and the platform row is
                    // added only when keyUrl exists, giving three or four rows.
                    val rows = buildList<@Composable (ListItemShapes) -> Unit> {
                        add { shapes ->
                            ActionItem(
                                icon = org.galvivio.nowdex.R.drawable.ic_refresh,
                                title = stringResource(R.string.refresh_now),
                                body = stringResource(R.string.refresh_now_body),
                                shapes = shapes,
                                onClick = onRefresh,
                            )
                        }
                        // Only sets the flag; the dialog itself is drawn after the Scaffold.
                        add { shapes ->
                            ActionItem(
                                icon = org.galvivio.nowdex.R.drawable.ic_edit,
                                title = stringResource(R.string.rename),
                                body = stringResource(R.string.rename_body),
                                shapes = shapes,
                                onClick = { renaming = true },
                            )
                        }
                        // Both variants call onReplaceKey. Only the wording changes, depending on
                        // whether the provider signs in or takes a pasted key.
                        add { shapes ->
                            if (provider.signIn != null) {
                                ActionItem(
                                    icon = org.galvivio.nowdex.R.drawable.ic_key,
                                    title = stringResource(R.string.sign_in_again),
                                    body = stringResource(R.string.sign_in_again_body),
                                    shapes = shapes,
                                    onClick = onReplaceKey,
                                )
                            } else {
                                ActionItem(
                                    icon = org.galvivio.nowdex.R.drawable.ic_key,
                                    title = stringResource(R.string.replace_key),
                                    body = stringResource(R.string.replace_key_body, account.title),
                                    shapes = shapes,
                                    onClick = onReplaceKey,
                                )
                            }
                        }
                        // Captures the non-null keyUrl, so the click handler opens exactly the URL
                        // computed for these credentials.
                        if (keyUrl != null) {
                            add { shapes ->
                                ActionItem(
                                    icon = org.galvivio.nowdex.R.drawable.ic_open_in_new,
                                    title = stringResource(R.string.platform, account.serviceName),
                                    body = stringResource(R.string.platform_body),
                                    shapes = shapes,
                                    external = true,
                                    onClick = { uriHandler.openUri(keyUrl) },
                                )
                            }
                        }
                    }
                    // Groups the action rows built above so they share segmented shapes.
                    SegmentedGroup(rows)
                }
                // Spacer separating the actions from the report-a-problem row.
                item { Spacer(Modifier.height(MaterialTheme.spacing.s)) }

                // Report a problem, with the current failure if there is one.
                item {
                    // Resolved in composable scope because stringResource cannot be called from
                    // the click handler. The handler picks a failure report with this text when a
                    // failure is set, and otherwise a service report carrying the latest
                    // exchanges; the fallback runs only when failure is null.
                    val what = stringResource(R.string.feedback_couldnt_update, provider.displayName)
                    // A one-row group, so the report row gets the same segmented styling as the
                    // actions above it.
                    SegmentedGroup(
                        { shapes: ListItemShapes ->
                            ActionItem(
                                icon = org.galvivio.nowdex.R.drawable.ic_feedback,
                                title = stringResource(R.string.feedback_report_problem),
                                body = stringResource(R.string.feedback_shake_body),
                                shapes = shapes,
                                onClick = {
                                    state.failure?.let { reportFeedback(FeedbackContext.failure(what, provider, it)) }
                                        ?: reportFeedback(FeedbackContext.service(provider, state.latestExchanges))
                                },
                            )
                        },
                    )
                }

                // Disconnect
                item {
                    // The disconnect button and its footnote are stacked with extra space above
                    // them.
                    Column(
                        modifier = Modifier.padding(top = MaterialTheme.spacing.xxl),
                        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                    ) {
                        // Tapping only opens the confirmation dialog; onDisconnect is called from
                        // the dialog's confirm button.
                        OutlinedButton(
                            onClick = { confirmDisconnect = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                        ) {
                            // The icon is decorative, since the text beside it already names the
                            // action.
                            Icon(
                                painterResource(R.drawable.ic_delete),
                                contentDescription = null,
                                modifier = Modifier.size(ButtonDefaults.IconSize),
                            )
                            // Standard spacing after the leading icon, as Material buttons use.
                            Text(
                                stringResource(R.string.disconnect, account.title),
                                modifier = Modifier.padding(start = ButtonDefaults.IconSpacing),
                            )
                        }
                        // The footnote wording differs for sign-in providers and key-based
                        // providers.
                        Text(
                            stringResource(
                                if (provider.signIn != null) R.string.disconnect_footnote_sign_in
                                else R.string.disconnect_footnote,
                                account.title,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }

    // The dialog is shown while renaming is true. An account without a custom name opens it with
    // an empty field, and the service name appears as the placeholder.
    if (renaming) {
        val current = account.customName ?: ""
        val defaultName = account.serviceName
        // Saving closes the dialog before passing the field's text to onRename.
        val onSaveRename: (String) -> Unit = { name -> renaming = false; onRename(name) }
        val onDismissRename: () -> Unit = { renaming = false }
        RenameDialog(current, defaultName, onSaveRename, onDismissRename)
    }

    // Cancel, confirm and outside dismissal all clear the flag. Confirm clears it before calling
    // onDisconnect.
    if (confirmDisconnect) {
        // The body text changes with the provider type, in the same way as the footnote.
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmDisconnect = false; onDisconnect() },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    // The confirm label repeats the account title, matching the button that opened
                    // the dialog.
                    Text(stringResource(R.string.disconnect, account.title))
                }
            },
            dismissButton = { TextButton(onClick = { confirmDisconnect = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.disconnect_confirm_title, account.title)) },
            text = {
                Text(
                    stringResource(
                        if (provider.signIn != null) R.string.disconnect_confirm_body_sign_in
                        else R.string.disconnect_confirm_body,
                    ),
                )
            },
        )
    }

}

/** One tappable row of a segmented group; [external] adds a marker for links that leave the app. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ActionItem(
    icon: Int,
    title: String,
    body: String,
    shapes: ListItemShapes,
    external: Boolean = false,
    onClick: () -> Unit,
) {
    // Uses the same segmented colours as the other list rows on this screen.
    val colors = segmentedColors()
    // When external is false the trailing slot is null, so the row gets no trailing content at
    // all.
    val trailing: (@Composable () -> Unit)? =
        if (external) { { Icon(painterResource(R.drawable.ic_open_in_new), contentDescription = null) } } else null
    // The caller's shapes are passed straight through, so the row's corners match its position
    // within its group.
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(ProviderMarkSize.medium)
                    .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn inside a circle of the medium mark size, tinted for contrast
                // against the secondary container colour.
                Icon(
                    painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(IconSizes.medium),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        },
        trailingContent = trailing,
        supportingContent = { Text(body) },
        colors = colors,
        content = { Text(title) },
    )
}

/**
 * Dialog for editing an account's display name. The text is held locally and reaches the caller
 * only through onSave, from the Save button or the keyboard's Done action; dismissing discards it.
 */
@Composable
private fun RenameDialog(
    current: String,
    defaultName: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Select all on open so typing overwrites the current name.
    var nameState by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // The selection from 0 to the length selects the whole current name, so the first
        // keystroke replaces it. An empty name gives a collapsed cursor at 0. The saver keeps both
        // the text and the selection across recreation.
        mutableStateOf(TextFieldValue(current, TextRange(0, current.length)))
    }
    // Shared by the Save button and the keyboard's Done action, so both save the same text the
    // same way.
    val rename = {
        onSave(nameState.text)
    }
    // Remembered so that the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the dialog enters composition and is not
    // requested again on recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The dialog's dismiss request and Cancel both call onDismiss, leaving the stored name
    // unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = rename) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.rename)) },
        text = {
            OutlinedTextField(
                value = nameState,
                onValueChange = { nameState = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                label = { Text(stringResource(R.string.rename)) },
                placeholder = { Text(defaultName) },
                supportingText = { Text(stringResource(R.string.rename_hint, defaultName)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { rename() }),
                singleLine = true,
            )
        },
    )
}
