/*
 * Shows a modal bottom sheet that collects credentials for one provider (key or access token, plus
 * region, base URL and user id where the provider uses them), checks them as the user types and
 * hands a ConnectRequest to the caller. Field values live in saveable local state, and a
 * Credentials value is rebuilt from them on every recomposition. That value drives the key check,
 * the guide link and the canConnect gate. The caller owns ConnectState, supplying the connecting
 * flag, the last error and the recorded exchanges, and is told of every edit through onEdit. On
 * submit the caller receives a callback that animates the sheet closed and then calls onDismiss.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.isReportable
import org.galvivio.nowdex.data.providers.GatewayUrls
import org.galvivio.nowdex.data.providers.NewAPISiteService
import org.galvivio.nowdex.ui.ConnectRequest
import org.galvivio.nowdex.ui.ConnectState
import org.galvivio.nowdex.ui.IconSizes
import org.galvivio.nowdex.ui.LocalReportFeedback
import org.galvivio.nowdex.ui.ProviderMark
import org.galvivio.nowdex.ui.ProviderMarkSize
import org.galvivio.nowdex.ui.message
import org.galvivio.nowdex.ui.theme.spacing
import kotlinx.coroutines.launch

/**
 * The sheet never closes itself on submit; it stays open while connecting and after an error until
 * the caller runs the callback passed to onSubmit. The replacing value is copied unchanged into
 * the ConnectRequest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectSheet(
    provider: Provider,
    initial: Credentials?,
    state: ConnectState,
    onSubmit: (ConnectRequest, onConnected: () -> Unit) -> Unit,
    onEdit: () -> Unit,
    onDismiss: () -> Unit,
    replacing: String? = null
) {
    // The key always starts empty, even when initial credentials exist, so a stored key is not
    // shown back; rememberSaveable keeps typed values across configuration changes.
    var key by rememberSaveable { mutableStateOf("") }
    // An empty stored region counts as missing: an initial region of "" becomes null through
    // ifEmpty and falls back to provider.defaultRegion, the same as when initial is null.
    var region by rememberSaveable { mutableStateOf(initial?.region?.ifEmpty { null } ?: provider.defaultRegion) }
    var baseUrl by rememberSaveable { mutableStateOf(initial?.baseUrl ?: "") }
    // Access-token mode starts on only when the initial credentials carry a non-empty user id; a
    // null initial gives null, which the == true comparison turns into false.
    var useAccessToken by rememberSaveable { mutableStateOf((initial?.userId?.isNotEmpty()) == true) }
    var userId by rememberSaveable { mutableStateOf(initial?.userId ?: "") }
    var showGuide by rememberSaveable { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val uriHandler = LocalUriHandler.current
    val onReportFeedback = LocalReportFeedback.current

    // Key, base URL and user id are trimmed here for every later check. When access-token mode is
    // off, the user id is sent as "" while the typed id stays in userId, so "123" reappears if the
    // switch is turned back on.
    val credentials = Credentials(
        key = key.trim(),
        region = region,
        baseUrl = baseUrl.trim(),
        userId = if (useAccessToken) userId.trim() else ""
    )
    val service = provider.service
    // The label prefers the host of the normalized base URL and falls back to the display name
    // when there is no base URL, normalization returns null or no host is found; it names the
    // target in error messages and in the footnote.
    val gatewayBase = if (provider.needsBaseUrl) GatewayUrls.normalize(baseUrl) else null
    val label = if (provider.needsBaseUrl && gatewayBase != null)
        GatewayUrls.host(gatewayBase) ?: provider.displayName
    else provider.displayName
    val keyLabel = stringResource(if (useAccessToken) R.string.access_token else provider.keyKind.label)
    // In access-token mode only a NewAPISiteService can supply a guide link; for any other service
    // guideUrl is null and the link button is hidden.
    val guideUrl = if (useAccessToken) {
        (service as? NewAPISiteService)?.accessTokenUrl(credentials)
    } else {
        service.keyUrl(credentials)
    }
    // A key is needed, a base URL too when the provider requires one, a user id in token mode, and
    // no connection in progress. For example, a base-URL provider with key "abc" and base URL "  "
    // cannot connect, because isNotBlank rejects whitespace.
    val canConnect = key.isNotBlank() &&
        (!provider.needsBaseUrl || baseUrl.isNotBlank()) &&
        (!useAccessToken || userId.isNotBlank()) &&
        !state.isConnecting

    // Hides the sheet with its animation, then calls onDismiss only if the sheet really ended
    // hidden; if the hide is cancelled while the sheet is still visible, onDismiss is skipped.
    fun close() {
        scope.launch { sheetState.hide() }.invokeOnCompletion { if (!sheetState.isVisible) onDismiss() }
    }

    // Both the keyboard Done action and the Connect button call this; the Done action can fire
    // while the button is disabled, so canConnect is checked again here.
    fun submit() {
        if (canConnect) {
            // Key, base URL and user id are passed trimmed, as the checks above read them.
            onSubmit(
                ConnectRequest(provider, credentials.key, region, credentials.baseUrl, credentials.userId, replacing)
            ) { close() }
        }
    }

    // A swipe or scrim tap goes straight to onDismiss, because the sheet has already handled its
    // own hiding in that case.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The column scrolls, so the form stays reachable when it is taller than the sheet.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    start = MaterialTheme.spacing.xxl,
                    end = MaterialTheme.spacing.xxl,
                    bottom = MaterialTheme.spacing.l
                ),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xl)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.l),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ProviderMark(provider, size = ProviderMarkSize.large)
                Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                    Text(
                        stringResource(R.string.connect_title, provider.displayName),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // Providers with a base URL get their own body text; both variants receive the
                    // key label and the display name as format arguments.
                    Text(
                        stringResource(
                            if (provider.needsBaseUrl) R.string.connect_body_site
                            else R.string.connect_body,
                            keyLabel,
                            provider.displayName
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // The region picker appears only when the provider lists regions. itemShape(index,
            // size) rounds only the outer ends of the first and last buttons.
            if (provider.regions.isNotEmpty()) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    provider.regions.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = region == option.id,
                            onClick = { region = option.id; onEdit() },
                            shape = SegmentedButtonDefaults.itemShape(index, provider.regions.size),
                            enabled = !state.isConnecting,
                            label = { Text(stringResource(option.title), maxLines = 1) }
                        )
                    }
                }
            }

            // The raw text is kept as typed; trimming and normalization happen only when
            // credentials and gatewayBase are derived.
            if (provider.needsBaseUrl) {
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it; onEdit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isConnecting,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next
                    ),
                    label = { Text(stringResource(R.string.base_url)) },
                    placeholder = { Text("https://") },
                    supportingText = { Text(stringResource(R.string.base_url_hint)) }
                )
            }

            if (provider.supportsAccessToken) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.use_access_token),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(
                            stringResource(R.string.use_access_token_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Switch(
                        checked = useAccessToken,
                        onCheckedChange = { useAccessToken = it; onEdit() },
                        enabled = !state.isConnecting
                    )
                }
            }

            // The provider's key notice is about keys, so it is shown only while access-token mode
            // is off.
            if (!useAccessToken) {
                provider.keyNotice?.let {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Text(
                            stringResource(it),
                            modifier = Modifier.padding(
                                horizontal = MaterialTheme.spacing.l,
                                vertical = MaterialTheme.spacing.m
                            ),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            if (useAccessToken) {
                OutlinedTextField(
                    value = userId,
                    // User IDs are numeric, so anything else is dropped.
                    onValueChange = { userId = it.filter { char -> char.isDigit() }; onEdit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isConnecting,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    label = { Text(stringResource(R.string.user_id)) }
                )
            }

            // An error from the last connect attempt takes precedence over the service's format
            // check on the trimmed key. The success mark also needs service.isValid to accept the
            // whole Credentials value, not just the key.
            val keyError = state.error ?: service.keyProblem(key.trim())
            val keyValid = keyError == null && service.isValid(credentials)
            OutlinedTextField(
                value = key,
                onValueChange = { key = it; onEdit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isConnecting,
                singleLine = true,
                isError = keyError != null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                label = { Text(keyLabel) },
                placeholder = {
                    Text(
                        stringResource(
                            if (useAccessToken) R.string.access_token_placeholder
                            else provider.keyKind.placeholder
                        )
                    )
                },
                trailingIcon = {
                    IconButton(onClick = {
                        scope.launch {
                            // Only the first clip item is read; a null entry or an empty clip
                            // leaves the key unchanged.
                            val pasted = clipboard.getClipEntry()?.clipData
                                ?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)?.text?.toString()
                            if (pasted != null) {
                                // Pasted text is trimmed before storing, while typed text is
                                // stored raw and trimmed only when used.
                                key = pasted.trim()
                                onEdit()
                            }
                        }
                    }) {
                        Icon(painterResource(R.drawable.ic_content_paste), stringResource(R.string.paste))
                    }
                },
                supportingText = {
                    val keyHint = if (useAccessToken) null else provider.keyHint
                    when {
                        // Supporting text follows a fixed order: error first, then the valid mark,
                        // then the key hint (key mode only); when none applies, the slot stays
                        // empty.
                        keyError != null -> Text(keyError.message(label, provider.keyKind, provider.regions.isNotEmpty()))
                        keyValid -> Row(
                            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_check_circle),
                                null,
                                modifier = Modifier.size(IconSizes.small),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Text(
                                stringResource(R.string.key_looks_valid),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        keyHint != null -> Text(stringResource(keyHint))
                    }
                }
            )

            // The report button appears only for errors marked reportable. The description is
            // resolved during composition because stringResource cannot be called inside onClick,
            // and state.exchanges is read at click time.
            val reportableError = state.error?.takeIf { it.isReportable }
            if (reportableError != null) {
                val description = stringResource(R.string.feedback_couldnt_connect, provider.displayName)
                TextButton(onClick = {
                    onReportFeedback(
                        FeedbackContext.connectFailed(
                            description,
                            provider,
                            reportableError,
                            state.exchanges
                        )
                    )
                }) {
                    Icon(painterResource(R.drawable.ic_feedback), null, modifier = Modifier.size(IconSizes.small))
                    Spacer(Modifier.width(MaterialTheme.spacing.xs))
                    Text(stringResource(R.string.feedback_report))
                }
            }

            if (guideUrl != null) {
                // The guide link opens through the platform URI handler, outside the app.
                TextButton(onClick = { uriHandler.openUri(guideUrl) }) {
                    Icon(
                        painterResource(R.drawable.ic_open_in_new),
                        null,
                        modifier = Modifier.size(ButtonDefaults.IconSize)
                    )
                    Text(
                        stringResource(
                            if (useAccessToken) R.string.get_access_token
                            else provider.getKeyTitle
                        ),
                        modifier = Modifier.padding(start = ButtonDefaults.IconSpacing)
                    )
                }
            }

            // While connecting, the button is disabled and shows a spinner in place of its label;
            // the fixed height stops the button from changing size when the content switches.
            Button(
                onClick = { submit() },
                enabled = canConnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ButtonDefaults.MinHeight)
            ) {
                if (state.isConnecting) CircularProgressIndicator(
                    modifier = Modifier.size(ButtonDefaults.IconSize * 1.5f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                ) else Text(
                    stringResource(R.string.connect),
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painterResource(R.drawable.ic_lock),
                        null,
                        modifier = Modifier.size(IconSizes.small),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Because the footnote uses label, for base-URL providers it names the gateway
                    // host once the URL yields one.
                    Text(
                        stringResource(R.string.key_footnote, label),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                TextButton(onClick = { showGuide = true }) {
                    Text(stringResource(R.string.credentials_link))
                }
            }
        }
    }

    // The guide is a separate sheet drawn outside the connect sheet; dismissing it only clears
    // showGuide, and because that flag is saveable the guide reopens after recreation.
    if (showGuide) CredentialsGuideSheet(onDismiss = { showGuide = false })
}
