/*
 * Leads the user to a linked token-usage profile through three stages: an intro, terminal commands
 * for their computer, then a link form. TokensSetup owns the stage, the public or private choice
 * and the platform, all saveable, and passes them down. Steps builds its commands from the choice
 * and platform. LinkForm uses the choice to decide whether a read token is needed. Back, from the
 * system or the on-screen icon, goes one stage earlier. The onDone callback handed to onLink
 * returns to the intro. Each edit in the form clears the view model's error through onClearError.
 */
package org.galvivio.nowdex.ui.tokens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.tokens.TokensClient
import org.galvivio.nowdex.data.tokens.TokensCommand
import org.galvivio.nowdex.data.tokens.TokensError
import org.galvivio.nowdex.data.tokens.TokensPlatform
import org.galvivio.nowdex.ui.theme.spacing
import org.galvivio.nowdex.ui.tokens.TokensComponentsSingletons as Components
import org.galvivio.nowdex.ui.tokens.TokensScreenSingletons as Screen
import org.galvivio.nowdex.ui.tokens.TokensSetupSingletons as Setup

/**
 * back steps to the previous ordinal, so the entries must stay in flow order.
 */
private enum class SetupStage { Intro, Steps, Link }

/**
 * The way to a linked profile: the intro, the commands to run on the computer, then the link form.
 * [onLink] is [TokensViewModel.link].
 */
@Composable
internal fun TokensSetup(
    state: TokensViewModel.State,
    onLink: (String, String?, () -> Unit) -> Unit,
    onClearError: () -> Unit,
    onExplore: () -> Unit,
) {
    // All three values are saveable, so rotation keeps the stage, visibility choice and platform.
    // The flow starts public on MacOS.
    var stage by rememberSaveable { mutableStateOf(SetupStage.Intro) }
    var isPrivate by rememberSaveable { mutableStateOf(false) }
    var platform by rememberSaveable { mutableStateOf(TokensPlatform.MacOS) }
    // Valid only off Intro, since Intro's ordinal minus one would be out of range. From Link it
    // returns to Steps.
    val back = { stage = SetupStage.entries[stage.ordinal - 1] }
    // Disabled on Intro, so system back there leaves the screen in the usual way.
    BackHandler(enabled = stage != SetupStage.Intro, onBack = back)
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MaterialTheme.spacing.l, vertical = MaterialTheme.spacing.m),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
    ) {
        // The back icon calls the same lambda as the system back handler, and is also hidden on
        // Intro.
        if (stage != SetupStage.Intro) IconButton(onClick = back, content = Setup.backIcon)
        when (stage) {
            SetupStage.Intro -> Intro(onSetUp = { stage = SetupStage.Steps }, onExplore = onExplore)
            SetupStage.Steps -> Steps(
                platform = platform,
                onPlatform = { platform = it },
                isPrivate = isPrivate,
                onPrivate = { isPrivate = it },
                onSignedIn = { stage = SetupStage.Link },
            )
            // onDone is passed into onLink for the link to call. Calling it resets the flow to
            // Intro.
            SetupStage.Link -> LinkForm(state, isPrivate, onLink, onClearError, onDone = { stage = SetupStage.Intro })
        }
    }
}

@Composable
private fun Intro(onSetUp: () -> Unit, onExplore: () -> Unit) {
    TokensCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.tokens_intro_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.tertiaryContainer) {
                Setup.sampleBadge()
            }
        }
        // Fixed sample heights for the intro's illustrative chart, unrelated to any real usage.
        // The last bar at 1f is the tallest.
        SampleBars(
            listOf(0.35f, 0.5f, 0.3f, 0.65f, 0.55f, 0.8f, 1f),
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.surfaceVariant,
        )
        Text(stringResource(R.string.tokens_intro_body), style = MaterialTheme.typography.bodyMedium)
    }
    // Set-up and demo buttons follow the card. Only set-up advances the stage, and the demo goes
    // out through onExplore.
    Setup.places()
    Button(onClick = onSetUp, modifier = Modifier.fillMaxWidth(), content = Setup.setUpLabel)
    TextButton(onClick = onExplore, modifier = Modifier.fillMaxWidth(), content = Setup.exploreDemoLabel)
}

@Composable
private fun Steps(
    platform: TokensPlatform,
    onPlatform: (TokensPlatform) -> Unit,
    isPrivate: Boolean,
    onPrivate: (Boolean) -> Unit,
    onSignedIn: () -> Unit,
) {
    // Needed to start the share chooser from the send button.
    val context = LocalContext.current
    // Plain remember, so the help dialog closes after a configuration change while the stage is
    // kept.
    var showUpdate by remember { mutableStateOf(false) }
    // Rebuilt on every composition, so switching platform or visibility changes both the listed
    // and the shared commands.
    val commands = platform.setup(isPrivate)
    Text(stringResource(R.string.tokens_setup_title), style = MaterialTheme.typography.headlineSmall)

    Text(stringResource(R.string.tokens_who_can_see), style = MaterialTheme.typography.titleMedium)
    TokensCard {
        Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m)) {
            // Animates the tile between the public and private looks when the choice changes.
            AnimatedContent(isPrivate, label = "visibility", content = Setup.visibilityTile)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(if (isPrivate) R.string.tokens_private else R.string.tokens_public),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Only the public option carries the recommended badge.
                    if (!isPrivate) {
                        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                            Screen.recommendedBadge()
                        }
                    }
                }
                Text(
                    stringResource(if (isPrivate) R.string.tokens_private_body else R.string.tokens_public_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
            // Public comes first. A chip is selected when its option matches isPrivate, and only
            // the selected chip shows a check.
            listOf(false, true).forEach { option ->
                FilterChip(
                    selected = isPrivate == option,
                    onClick = { onPrivate(option) },
                    label = { Text(stringResource(if (option) R.string.tokens_private else R.string.tokens_public)) },
                    leadingIcon = if (isPrivate == option) Setup.selectedCheck else null,
                )
            }
        }
    }

    Text(stringResource(R.string.tokens_your_computer), style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
        // One chip per platform, in declaration order, marked like the visibility chips.
        TokensPlatform.entries.forEach { option ->
            FilterChip(
                selected = platform == option,
                onClick = { onPlatform(option) },
                label = { Text(option.title) },
                leadingIcon = if (platform == option) Setup.selectedCheck else null,
            )
        }
    }
    TokensCard {
        Text(stringResource(R.string.tokens_run_in_terminal), style = MaterialTheme.typography.titleSmall)
        // Each setup command gets its own copy button. The private note follows only for private
        // profiles.
        commands.forEach { CommandRow(it) }
        if (isPrivate) {
            Text(
                stringResource(R.string.tokens_private_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    Text(stringResource(R.string.tokens_how_updates), style = MaterialTheme.typography.titleMedium)
    TokensCard {
        Text(stringResource(R.string.tokens_automatically), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.tokens_automatically_body), style = MaterialTheme.typography.bodySmall)
        // Commands for automatic updates come first, then commands for an update on demand.
        platform.automatic.forEach { CommandRow(it) }
        Text(stringResource(R.string.tokens_right_now), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.tokens_right_now_body), style = MaterialTheme.typography.bodySmall)
        platform.manual.forEach { CommandRow(it) }
    }

    TextButton(onClick = { showUpdate = true }, content = Setup.installedBeforeLabel)
    // Resolved during composition because stringResource cannot be called from the click handler
    // below.
    val sendTitle = stringResource(R.string.tokens_setup_title)
    // Shares only the setup commands, one per line; the update-related commands are left out. For
    // example, two commands become "first\nsecond". The chooser lets the user pick the app.
    OutlinedButton(
        onClick = {
            val text = commands.joinToString("\n") { it.command }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, sendTitle))
        },
        modifier = Modifier.fillMaxWidth(),
        content = Setup.sendStepsLabel,
    )
    // Moves on to the link form without checking that anything was run.
    Button(onClick = onSignedIn, modifier = Modifier.fillMaxWidth(), content = Setup.signedInLabel)

    if (showUpdate) {
        AlertDialog(
            onDismissRequest = { showUpdate = false },
            confirmButton = { TextButton(onClick = { showUpdate = false }, content = Setup.doneLabel) },
            icon = Setup.helpIcon,
            title = Setup.installedBeforeTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
                    // The forEach below returns Unit, so the fallback text appears only when
                    // update is null. An empty list would show nothing.
                    Text(stringResource(R.string.tokens_update_body))
                    // Windows runs the latest package through npx each time, so it has nothing to update.
                    platform.update?.forEach { CommandRow(it) } ?: Text(stringResource(R.string.tokens_npx_latest))
                }
            },
        )
    }
}

@Composable
private fun LinkForm(
    state: TokensViewModel.State,
    isPrivate: Boolean,
    onLink: (String, String?, () -> Unit) -> Unit,
    onClearError: () -> Unit,
    onDone: () -> Unit,
) {
    // LinkForm keeps its field values saveable. The paste failure flag uses plain remember and
    // resets after a configuration change.
    val clipboard = LocalClipboard.current
    val focus = LocalFocusManager.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Handed to the paste helper together with the focus manager.
    val usernameFocus = remember { FocusRequester() }
    var username by rememberSaveable { mutableStateOf("") }
    var readToken by rememberSaveable { mutableStateOf("") }
    var pasteFailed by remember { mutableStateOf(false) }

    Text(stringResource(R.string.tokens_link_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(if (isPrivate) R.string.tokens_link_detail_private else R.string.tokens_link_detail_public),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Each edit clears the view model's error, so an old error does not stay beside changed input.
    // Capitalisation and autocorrect are off, so the name is sent as typed.
    OutlinedTextField(
        value = username,
        onValueChange = {
            username = it
            onClearError()
        },
        modifier = Modifier.fillMaxWidth().focusRequester(usernameFocus),
        label = Setup.usernameLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
    )
    if (isPrivate) {
        // Only private profiles ask for a read token. The field uses a monospace font.
        OutlinedTextField(
            value = readToken,
            onValueChange = {
                readToken = it
                pasteFailed = false
                onClearError()
            },
            modifier = Modifier.fillMaxWidth(),
            label = Setup.readTokenLabel,
            placeholder = Setup.readTokenPlaceholder,
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
            singleLine = true,
            trailingIcon = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The helper gets a setter that stores the token and clears the
                            // failure flag, and a getter for the username. A getter lets it read
                            // the value current when it runs. Its last callback sets pasteFailed
                            // to the result it reports.
                            pasteReadToken(clipboard, usernameFocus, focus, { readToken = it; pasteFailed = false }, { username }) {
                                pasteFailed = it
                            }
                        }
                    },
                    content = Setup.pasteLabel,
                )
            },
        )
        // Stays until the token field is edited or a paste succeeds.
        if (pasteFailed) {
            Text(
                stringResource(R.string.tokens_no_token_in_clipboard),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Opens the service's site from TokensClient.
        TextButton(onClick = { uriHandler.openUri(TokensClient.SITE) }, content = Setup.lostTokenLabel)
    }
    // The error comes from the view model state and is mapped to text by tokensErrorText.
    state.error?.let { error ->
        Text(tokensErrorText(error), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
    // Focus is cleared first so the keyboard closes. A token is sent only for private profiles, so
    // public links pass null even if a token was typed earlier. The button is enabled only when
    // not loading, the username is non-blank and, for private profiles, the token is non-blank. A
    // private form with an empty token stays disabled.
    Button(
        onClick = {
            focus.clearFocus()
            onLink(username, if (isPrivate) readToken else null, onDone)
        },
        enabled = !state.loading && username.isNotBlank() && (!isPrivate || readToken.isNotBlank()),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Animates between the idle label and the loading content as state.loading changes.
        AnimatedContent(state.loading, label = "submit", content = Setup.linkButtonContent)
    }
}

/** A command with what it does and a copy button. */
@Composable
private fun CommandRow(command: TokensCommand) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Keyed on the command, so a row shown for a different command starts uncopied.
    var copied by remember(command) { mutableStateOf(false) }
    // Restarts whenever copied changes. After a copy it waits 1.5 s, then resets the icon. Copying
    // again while already true does not change the key, so the running timer goes on.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
        Text(
            stringResource(command.label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
            Row(Modifier.padding(start = MaterialTheme.spacing.m), verticalAlignment = Alignment.CenterVertically) {
                // Shows at most two lines with an ellipsis, but the copy button always copies the
                // full command.
                Text(
                    command.command,
                    modifier = Modifier.weight(1f),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = {
                    scope.launch {
                        // copied is set only after the copy call returns inside the coroutine.
                        clipboard.copyCommandToClipboard(command.command)
                        copied = true
                    }
                }) {
                    AnimatedContent(copied, label = "copy", content = Components.copyIcon)
                }
            }
        }
    }
}

@Composable
internal fun tokensErrorText(error: TokensError): String = stringResource(
    when (error) {
        TokensError.Username -> R.string.tokens_error_username
        TokensError.ReadToken -> R.string.tokens_error_read_token
        TokensError.NotFound -> R.string.tokens_error_not_found
        TokensError.NotFoundPrivate -> R.string.tokens_error_not_found_private
        TokensError.Ambiguous -> R.string.tokens_error_ambiguous
        TokensError.Unavailable -> R.string.tokens_error_unavailable
    },
)
