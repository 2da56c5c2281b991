package org.galvivio.nowdex.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AppRelease
import org.galvivio.nowdex.data.AppUpdater
import org.galvivio.nowdex.data.UpdateState
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Runs [install] for a release, first making sure the app may install packages — requesting
 * the "install unknown apps" permission when needed. If the user doesn't grant it, a toast
 * explains why instead of installing nothing in silence.
 */
@Composable
fun rememberUpdateInstaller(install: (AppRelease) -> Unit): (AppRelease) -> Unit {
    val context = LocalContext.current
    // The release waiting on the install-permission grant, resumed when Settings returns.
    val pendingRelease = remember { mutableStateOf<AppRelease?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // A result with no pending release (for example a second delivery after it was cleared)
        // does nothing; clearing it at once means one grant resumes one install only.
        val release = pendingRelease.value ?: return@rememberLauncherForActivityResult
        pendingRelease.value = null
        // The Settings screen's result code says nothing about the grant, so the permission is
        // checked again here rather than trusting the activity result.
        if (context.packageManager.canRequestPackageInstalls()) {
            install(release)
        } else {
            Toast.makeText(context, R.string.update_needs_permission, Toast.LENGTH_LONG).show()
        }
    }

    // Keyed on context, install and launcher so the returned lambda stays the same object across
    // recompositions and is rebuilt only when one of them changes.
    return remember(context, install, launcher) {
        { release: AppRelease ->
            if (context.packageManager.canRequestPackageInstalls()) {
                install(release)
            } else {
                // Stored before launching so the result callback knows which release to resume.
                pendingRelease.value = release
                launcher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
        }
    }
}

/**
 * While [state] awaits system confirmation, launches the confirmation UI and tells the updater
 * it has been shown.
 */
@Composable
fun UpdateConfirmation(state: UpdateState) {
    val context = LocalContext.current
    // Keyed on state, so a new NeedsConfirmation value launches the confirmation UI once, and
    // recomposition with the same state does not relaunch it.
    LaunchedEffect(state) {
        if (state is UpdateState.NeedsConfirmation) {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context.
            context.startActivity(state.confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Reported after startActivity so the updater moves on from NeedsConfirmation only
            // once the confirmation screen has been started.
            AppUpdater.onConfirmationShown()
        }
    }
}

/** "A newer version is available" — shown as a modal alert. */
@Composable
fun UpdatePrompt(
    release: AppRelease,
    currentVersion: String,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The release's notes for the device's locale.
    val locale = LocalConfiguration.current.locales[0]
    // Only the first locale in the device's preference list is used.
    val notes = release.notesFor(locale)

    // Dismissing outside the dialog counts as "later", the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onInstall) { updateButtonLabel() } },
        dismissButton = { TextButton(onClick = onDismiss) { laterButtonLabel() } },
        title = { updatePromptTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
            ) {
                Text(
                    stringResource(
                        R.string.update_available_body,
                        release.versionName,
                        currentVersion,
                    ),
                )
                // Each note line becomes its own bulleted row; an empty list shows only the
                // version body above.
                notes.forEach { line ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                    ) {
                        Text("•", color = MaterialTheme.colorScheme.onSurface)
                        Text(line, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}

/**
 * A status line for transient update states — progress and results. Null for the quiet ones
 * (idle, or auto-check off).
 */
@Composable
fun UpdateState.statusText(): String? = when (this) {
    // Returning null lets callers hide the status line entirely instead of showing blank text.
    UpdateState.Disabled, UpdateState.Idle -> null
    UpdateState.Checking -> stringResource(R.string.update_checking)
    UpdateState.UpToDate -> stringResource(R.string.update_up_to_date)
    is UpdateState.Available -> stringResource(R.string.update_version_available, release.versionName)
    is UpdateState.Downloading -> stringResource(
        R.string.update_downloading,
        (progress * 100f).toInt(),
    )
    is UpdateState.NeedsConfirmation, is UpdateState.Installing ->
        stringResource(R.string.update_installing)
    // Without a release the check failed; with one, the install did.
    is UpdateState.Failed -> stringResource(
        if (release == null) R.string.update_check_failed else R.string.update_install_failed,
    )
}
