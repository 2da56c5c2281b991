package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.windowKey
import org.galvivio.nowdex.ui.FailureStatus
import org.galvivio.nowdex.ui.IconSizes
import org.galvivio.nowdex.ui.ProviderMark
import org.galvivio.nowdex.ui.ProviderMarkSize
import org.galvivio.nowdex.ui.SnapshotHeadline
import org.galvivio.nowdex.ui.UsageMeter
import org.galvivio.nowdex.ui.rememberNow
import org.galvivio.nowdex.ui.relativeTime
import org.galvivio.nowdex.ui.theme.spacing

/** The connected accounts as cards, with add, refresh and settings in the top bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    accounts: List<AccountState>,
    onRefresh: () -> Unit,
    onAccountClick: (String) -> Unit,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onReconnect: (String) -> Unit,
    onErrorDetails: (String) -> Unit,
    updateAvailable: Boolean,
    demoMode: Boolean,
    onDemoExit: () -> Unit,
) {
    val now = rememberNow()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onAdd) {
                        Icon(painterResource(R.drawable.ic_add), stringResource(R.string.add_service))
                    }
                    IconButton(onClick = onRefresh, enabled = accounts.none { it.isRefreshing }) {
                        Icon(painterResource(R.drawable.ic_refresh), stringResource(R.string.refresh))
                    }
                    IconButton(onClick = onSettings) {
                        // The dot tells of an update waiting in settings.
                        BadgedBox(badge = { if (updateAvailable) Badge() }) {
                            Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.settings))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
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
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        ) {
            if (demoMode) item { DemoBanner(onDemoExit) }
            items(accounts, key = { it.account.id }) { state ->
                AccountCard(
                    state = state,
                    now = now,
                    onClick = { onAccountClick(state.account.id) },
                    onReconnect = { onReconnect(state.account.id) },
                    onShowError = { onErrorDetails(state.account.id) },
                )
            }
        }
    }
}

@Composable
private fun DemoBanner(onExit: () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = MaterialTheme.spacing.l, end = MaterialTheme.spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.demo_banner_body),
                modifier = Modifier.weight(1f).padding(vertical = MaterialTheme.spacing.m),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onExit) { Text(stringResource(R.string.demo_exit_short)) }
        }
    }
}

/** One account: its mark and name, the headline, the windows shown on the main screen and its problem. */
@Composable
private fun AccountCard(
    state: AccountState,
    now: Long,
    onClick: () -> Unit,
    onReconnect: () -> Unit,
    onShowError: () -> Unit,
) {
    val account = state.account
    val snapshot = state.snapshot
    val resources = LocalContext.current.resources
    val windows = snapshot?.windows.orEmpty().filter { windowKey(it, resources) !in account.hiddenWindows }
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(MaterialTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            ) {
                ProviderMark(account.provider, ProviderMarkSize.medium)
                Column(modifier = Modifier.weight(1f)) {
                    Text(account.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        state.lastUpdated?.let { stringResource(R.string.updated_at, relativeTime(it, now)) }
                            ?: stringResource(R.string.checking),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (state.isRefreshing) CircularProgressIndicator(modifier = Modifier.size(IconSizes.small))
            }
            if (snapshot?.headline != null) SnapshotHeadline(snapshot, MaterialTheme.typography.headlineSmall)
            windows.forEach { UsageMeter(it, now) }
            FailureStatus(state, onReconnect, onShowError)
        }
    }
}
