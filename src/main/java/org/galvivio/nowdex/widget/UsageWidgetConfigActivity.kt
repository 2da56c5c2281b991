/*
 * Runs the launcher's configuration step for one widget. onCreate reads the widget id, the
 * accounts, the stored config and the refresh interval, then shows a Compose form. The form keeps
 * its choices in remembered state and passes them to done only when its button is pressed. done
 * saves the per-widget config and the refresh interval, updates that widget, reschedules the
 * refresh worker and returns RESULT_OK. Any other exit keeps the cancelled result set at the
 * start.
 */
package org.galvivio.nowdex.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.ui.theme.NowdexTheme

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * Chooses what a widget shows (its accounts and colour scheme) and how often widgets refresh,
 * then hands the widget back to the launcher.
 */
class UsageWidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Leaving without done cancels the placement.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // With no valid id there is nothing to configure, so it finishes with the cancelled result
        // already set.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return finish()
        val settings = Settings.load(this)
        val accounts = UsageWidgets.accounts(this, settings, System.currentTimeMillis())
        val config = WidgetConfig.read(this, id)
        val minutes = WidgetConfig.refreshMinutes(this)
        setContent {
            // Dynamic colour follows the app setting, so this screen matches the app's own theme.
            NowdexTheme(dynamicColor = settings.dynamicColor) {
                WidgetConfigScreen(accounts, config, minutes) { chosen, interval -> done(id, chosen, interval) }
            }
        }
    }

    /**
     * WidgetConfig.refreshMinutes and setRefreshMinutes take no widget id, so the interval chosen
     * here replaces the one read for every widget before the worker is rescheduled. The RESULT_OK
     * set here replaces the cancel from onCreate.
     */
    private fun done(id: Int, config: WidgetConfig, minutes: Long) {
        WidgetConfig.write(this, id, config)
        WidgetConfig.setRefreshMinutes(this, minutes)
        UsageWidgets.update(this, AppWidgetManager.getInstance(this), id)
        UsageRefreshWorker.schedule(this)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        finish()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WidgetConfigScreen(
    accounts: List<AccountState>,
    initial: WidgetConfig,
    initialMinutes: Long,
    onDone: (WidgetConfig, Long) -> Unit,
) {
    // No account chosen means every account.
    var chosen by remember { mutableStateOf(initial.accounts) }
    var scheme by remember { mutableStateOf(initial.scheme) }
    var minutes by remember { mutableStateOf(initialMinutes) }
    // Every account id, used as the shown set when chosen is empty and to turn a full selection
    // back into empty.
    val all = accounts.map { it.account.id }.toSet()
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.widget_name)) }) }) { padding ->
        Column(
            Modifier.padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
        ) {
            SectionTitle(stringResource(R.string.widget_connection))
            accounts.forEach { state ->
                val id = state.account.id
                // The checkboxes work on the expanded set, so an empty choice shows every account
                // ticked.
                val shown = chosen.ifEmpty { all }
                OptionRow(
                    Modifier.toggleable(id in shown, role = Role.Checkbox) {
                        val next = if (id in shown) shown - id else shown + id
                        // A selection equal to every account is stored as empty. Unchecking the
                        // only ticked account also gives an empty set, which again shows every
                        // account.
                        chosen = if (next == all) emptySet() else next
                    },
                ) {
                    Checkbox(checked = id in shown, onCheckedChange = null)
                    Icon(painterResource(state.account.provider.icon), contentDescription = null, Modifier.size(20.dp))
                    Text(state.account.title)
                }
            }
            SectionTitle(stringResource(R.string.widget_color_scheme))
            WidgetScheme.entries.forEach { option ->
                OptionRow(Modifier.selectable(option == scheme, role = Role.RadioButton) { scheme = option }) {
                    RadioButton(selected = option == scheme, onClick = null)
                    Text(stringResource(option.label))
                }
            }
            SectionTitle(stringResource(R.string.widget_refresh_interval))
            Text(
                stringResource(R.string.widget_refresh_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The options are Longs; toInt is only for the formatted label.
            WidgetConfig.REFRESH_MINUTES.forEach { option ->
                OptionRow(Modifier.selectable(option == minutes, role = Role.RadioButton) { minutes = option }) {
                    RadioButton(selected = option == minutes, onClick = null)
                    Text(stringResource(R.string.widget_refresh_minutes, option.toInt()))
                }
            }
            // The only path that hands the choices back; minutes is passed separately because it
            // is not part of WidgetConfig.
            Button(
                onClick = { onDone(WidgetConfig(chosen, scheme), minutes) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            ) {
                Text(stringResource(R.string.done))
            }
        }
    }
}

/**
 * The caller's toggleable or selectable modifier goes on the full-width row, and the controls get
 * null handlers, so a tap anywhere on the row changes the choice.
 */
@Composable
private fun OptionRow(modifier: Modifier, content: @Composable () -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}
