package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AppLanguage
import org.galvivio.nowdex.data.AppRelease
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.data.UpdateState
import org.galvivio.nowdex.data.UsageDisplay
import org.galvivio.nowdex.ui.ProCard
import org.galvivio.nowdex.ui.ProState
import org.galvivio.nowdex.ui.SegmentedGroup
import org.galvivio.nowdex.ui.segmentedColors
import org.galvivio.nowdex.ui.statusText
import org.galvivio.nowdex.ui.theme.spacing

/**
 * An enum can be saved by rememberSaveable, so the open dialog survives recreation.
 */
private enum class Choice { Language, Display }

/** Every setting the app reads, the Pro row, the demo exit and the updates row. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsScreen(
    settings: Settings,
    onSettingsChange: ((Settings) -> Settings) -> Unit,
    update: UpdateState,
    onCheckUpdates: () -> Unit,
    onInstallUpdate: (AppRelease) -> Unit,
    pro: ProState,
    providers: List<Provider>,
    onPro: () -> Unit,
    onExitDemo: () -> Unit,
    onBack: () -> Unit,
) {
    // This names which dialog is open, and null means none is. It holds one value, so at most one
    // dialog shows at a time.
    var choice by rememberSaveable { mutableStateOf<Choice?>(null) }
    val s = SettingsScreenSingletons
    // A null versionName becomes an empty string. The version is shown only when
    // update.statusText() returns null.
    val version = LocalContext.current.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: "" }

    Scaffold(
        topBar = {
            TopAppBar(
                title = s.title,
                navigationIcon = { IconButton(onClick = onBack, content = s.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = MaterialTheme.spacing.l, end = MaterialTheme.spacing.l, bottom = MaterialTheme.spacing.xxl),
        ) {
            item(content = s.proHeader)
            item {
                // Pro users get the card and no unlock row. Everyone else gets a single row that
                // calls onPro.
                if (pro.isPro) {
                    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m)) {
                        ProCard(providers, preview = false)
                        Text(stringResource(R.string.pro_settings_unlocked), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    SegmentedGroup({ shapes: ListItemShapes ->
                        SegmentedListItem(
                            onClick = onPro,
                            shapes = shapes,
                            supportingContent = s.proFreeText,
                            trailingContent = s.chevron,
                            colors = segmentedColors(),
                            content = s.proUnlockLabel,
                        )
                    })
                }
            }

            // The demo section exists only while settings.demoMode is true. Leaving demo mode is
            // entirely up to onExitDemo.
            if (settings.demoMode) {
                item(content = s.demoHeader)
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m)) {
                        s.demoBody()
                        Button(onClick = onExitDemo) { s.demoExitLabel() }
                    }
                }
            }

            item(content = s.displayHeader)
            item {
                // onSettingsChange takes a transform of the current settings, so each toggle flips
                // the latest value rather than the captured settings. The Switch has
                // onCheckedChange = null, so only the row handles the click.
                SegmentedGroup(
                    { shapes: ListItemShapes ->
                        SegmentedListItem(
                            onClick = { onSettingsChange { it.copy(dynamicColor = !it.dynamicColor) } },
                            shapes = shapes,
                            supportingContent = s.dynamicColorBody,
                            trailingContent = { Switch(checked = settings.dynamicColor, onCheckedChange = null) },
                            colors = segmentedColors(),
                            content = s.dynamicColorTitle,
                        )
                    },
                    { shapes: ListItemShapes ->
                        SegmentedListItem(
                            onClick = { choice = Choice.Language },
                            shapes = shapes,
                            supportingContent = { Text(languageName(settings.language)) },
                            colors = segmentedColors(),
                            content = { Text(stringResource(R.string.language)) },
                        )
                    },
                )
            }

            item(content = s.widgetsHeader)
            item {
                SegmentedGroup({ shapes: ListItemShapes ->
                    SegmentedListItem(
                        onClick = { choice = Choice.Display },
                        shapes = shapes,
                        supportingContent = { Text(displayName(settings.usageDisplay)) },
                        colors = segmentedColors(),
                        content = { Text(stringResource(R.string.show_limits_as)) },
                    )
                })
            }

            item(content = s.helpHeader)
            item {
                SegmentedGroup({ shapes: ListItemShapes ->
                    SegmentedListItem(
                        onClick = { onSettingsChange { it.copy(shakeToReport = !it.shakeToReport) } },
                        shapes = shapes,
                        leadingContent = s.shakeIcon,
                        supportingContent = { Text(stringResource(R.string.feedback_shake_body)) },
                        trailingContent = { Switch(checked = settings.shakeToReport, onCheckedChange = null) },
                        colors = segmentedColors(),
                        content = s.shakeTitle,
                    )
                })
            }

            item(content = s.aboutHeader)
            item {
                // An available release goes to the install; otherwise the row checks again.
                val available = update as? UpdateState.Available
                // The row is disabled while a check runs, so no second check can start from here.
                // The status text falls back to the app version.
                SegmentedGroup({ shapes: ListItemShapes ->
                    SegmentedListItem(
                        onClick = { if (available != null) onInstallUpdate(available.release) else onCheckUpdates() },
                        shapes = shapes,
                        enabled = update != UpdateState.Checking,
                        supportingContent = { Text(update.statusText() ?: version) },
                        trailingContent = when {
                            // Checking is tested first, so the spinner wins over the open icon.
                            // When neither applies, the row has no trailing content.
                            update == UpdateState.Checking -> s.checkingIndicator
                            available != null -> s.openIcon
                            else -> null
                        },
                        colors = segmentedColors(),
                        content = { Text(stringResource(R.string.check_for_updates)) },
                    )
                })
            }
        }
    }

    // The dialogs sit outside the Scaffold. Dismissing either one resets choice to null, which
    // removes it.
    when (choice) {
        Choice.Language -> ChoiceDialog(
            title = stringResource(R.string.language),
            options = AppLanguage.entries,
            selected = settings.language,
            label = { languageName(it) },
            onSelect = { language -> onSettingsChange { it.copy(language = language) } },
            onDismiss = { choice = null },
        )
        Choice.Display -> ChoiceDialog(
            title = stringResource(R.string.show_limits_as),
            options = UsageDisplay.entries,
            selected = settings.usageDisplay,
            label = { displayName(it) },
            onSelect = { display -> onSettingsChange { it.copy(usageDisplay = display) } },
            onDismiss = { choice = null },
        )
        // When no choice is made, no dialog is composed.
        null -> Unit
    }
}

/**
 * A null nativeName means the language follows the system, so the theme_system string is shown.
 */
@Composable
private fun languageName(language: AppLanguage): String =
    language.nativeName ?: stringResource(R.string.theme_system)

/**
 * This when is exhaustive, so adding a UsageDisplay entry fails to compile until it is mapped
 * here.
 */
@Composable
private fun displayName(display: UsageDisplay): String = stringResource(
    when (display) {
        UsageDisplay.Left -> R.string.left
        UsageDisplay.Used -> R.string.used
    },
)

/** A dialog of radio rows; picking one applies it and closes the dialog. */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button because a tap applies the option at once. Cancel and an outside
    // tap only close the dialog, and the setting stays unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = SettingsScreenSingletons.cancelLabel) },
        title = { Text(title) },
        text = {
            LazyColumn {
                items(
                    count = options.size,
                    contentType = ItemsDefaultContentTypeLambda(NullItemLambda, options),
                ) { index ->
                    val option = options[index]
                    // The whole row is the selectable target with Role.RadioButton. onSelect runs
                    // before onDismiss, so the value is applied before the dialog closes.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium)
                            .selectable(selected = option == selected, role = Role.RadioButton, onClick = { onSelect(option); onDismiss() })
                            .padding(vertical = MaterialTheme.spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the row's selectable gets the only click, and
                        // accessibility services see one radio per row.
                        RadioButton(selected = option == selected, onClick = null)
                        Text(label(option), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}
