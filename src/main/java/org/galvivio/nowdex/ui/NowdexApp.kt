/*
 * Root Compose UI for the app: it collects the view model's state flows, keeps navigation flags in
 * saveable state, turns those flags into a single Route, and draws a tab bar, the routed screen
 * and a stack of overlay sheets. Data flows from the view model down into the screens. User
 * actions flow back up in one of two ways: as view model calls, or as changes to local flags that
 * pick the route or the sheet. Sheets are drawn after the Scaffold, so they appear above it, and
 * each is gated by its own flag. The provider picker, the pro sheet and the connect flow share
 * connectProvider and proProvider, so that a provider which needed pro resumes connecting once pro
 * is unlocked.
 */
package org.galvivio.nowdex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Account
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UpdateState
import org.galvivio.nowdex.ui.screens.ConnectSheet
import org.galvivio.nowdex.ui.screens.DetailScreen
import org.galvivio.nowdex.ui.screens.HomeScreen
import org.galvivio.nowdex.ui.screens.ProSheet
import org.galvivio.nowdex.ui.screens.SettingsScreen
import org.galvivio.nowdex.ui.screens.SignInSheet
import org.galvivio.nowdex.ui.screens.WelcomeScreen
import org.galvivio.nowdex.ui.theme.spacing
import org.galvivio.nowdex.ui.tokens.TokensScreen

/**
 * Wraps the whole app in FeedbackHost, with shake reporting taken from settings. The
 * recentFailures lambda reads accounts when it is called and pairs each failing account's provider
 * with its failure, skipping accounts that have none.
 */
@Composable
fun NowdexApp(viewModel: NowdexViewModel = viewModel()) {
    // Collection is lifecycle-aware, so these values stop updating while the app is below the
    // started state.
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    FeedbackHost(
        shakeEnabled = settings.shakeToReport,
        recentFailures = { FeedbackContext.recentFailures(accounts.mapNotNull { state -> state.failure?.let { state.account.provider to it } }) },
    ) { AppContent(viewModel) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppContent(viewModel: NowdexViewModel) {
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val connect by viewModel.connect.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val update by viewModel.update.collectAsStateWithLifecycle()
    val updatePrompt by viewModel.updatePrompt.collectAsStateWithLifecycle()
    val pro by viewModel.pro.collectAsStateWithLifecycle()
    val installUpdate = rememberUpdateInstaller(viewModel::installUpdate)
    // Every navigation flag is a String or a Boolean kept with rememberSaveable, so it survives
    // configuration changes with the default saver.
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // When non-null, this opens the connect or sign-in sheet for that provider id. replacingId,
    // when set, names the existing account whose credentials are being replaced.
    var connectProvider by rememberSaveable { mutableStateOf<String?>(null) }
    var replacingId by rememberSaveable { mutableStateOf<String?>(null) }
    var showPro by rememberSaveable { mutableStateOf(false) }
    // The id of the account whose failure details sheet is open.
    var errorId by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds a provider id while the pro sheet is open because adding that provider required pro.
    var proProvider by rememberSaveable { mutableStateOf<String?>(null) }
    // When true, this selects the usage tab, which shows the Tokens route.
    var usageTab by rememberSaveable { mutableStateOf(false) }

    // Setting both fields opens the connect sheet prefilled with this account's credentials and
    // marks the account as the one being replaced.
    fun reconnect(account: Account) {
        replacingId = account.id
        connectProvider = account.provider.id
    }

    // Clears the connect target, the replacement target and any connect error, so the next sheet
    // opens without stale state.
    fun dismiss() {
        connectProvider = null
        replacingId = null
        viewModel.clearConnectError()
    }

    // An incoming license link opens the pro sheet.
    LaunchedEffect(pro.linkKey) { if (pro.linkKey != null) showPro = true }
    // Once pro is unlocked, continue connecting the provider that asked for it.
    LaunchedEffect(pro.isPro) {
        // Example: the user picks provider X and canAddAccount refuses it, so proProvider becomes
        // X and the pro sheet shows. When isPro turns true, this block closes the sheet and opens
        // connect for X. The id is copied to a local before proProvider is cleared.
        if (pro.isPro && proProvider != null) {
            val provider = proProvider
            proProvider = null
            showPro = false
            connectProvider = provider
        }
    }
    // The key is the list of ids, so this effect reruns only when accounts are added, removed or
    // reordered, not on every state update.
    LaunchedEffect(accounts.map { it.account.id }) {
        // Leave the detail screen once its account is no longer listed.
        if (detailId != null && accounts.none { it.account.id == detailId }) detailId = null
    }
    // The back dispatcher prefers the most recently added enabled callback, so with settings open
    // over a detail screen, back closes settings first. The usage tab handler is disabled while
    // settings is open.
    BackHandler(enabled = detailId != null) { detailId = null }
    BackHandler(enabled = showSettings) { showSettings = false }
    BackHandler(enabled = usageTab && !showSettings) { usageTab = false }
    // The checks run in priority order: settings, usage tab, welcome, detail, then home. Example:
    // with detailId set but no accounts, the route is Welcome. detailId is a delegated var that
    // can't be smart-cast, hence the assertion after the check.
    val route: Route = when {
        showSettings -> Route.Settings
        usageTab -> Route.Tokens
        accounts.isEmpty() -> Route.Welcome
        detailId != null -> Route.Detail(detailId!!)
        else -> Route.Home
    }
    // The bottom bar shows only on top-level routes. Settings and Detail hide it with a shrink
    // animation.
    val showBottomBar = route == Route.Welcome || route == Route.Home || route == Route.Tokens

    // With zero content insets the Scaffold adds no system-bar padding of its own. tabPadding then
    // carries only the bar, and consumeWindowInsets stops inner screens from padding for it again.
    Scaffold(bottomBar = {
        AnimatedVisibility(visible = showBottomBar, enter = expandVertically(), exit = shrinkVertically()) {
            NavigationBar {
                NavigationBarItem(
                    selected = !usageTab,
                    onClick = { usageTab = false },
                    icon = { NowdexAppTabs.homeTabIcon(currentComposer, 0) },
                    label = { NowdexAppTabs.homeTabLabel(currentComposer, 0) },
                )
                NavigationBarItem(
                    selected = usageTab,
                    onClick = { usageTab = true },
                    icon = { NowdexAppTabs.usageTabIcon(currentComposer, 0) },
                    label = { NowdexAppTabs.usageTabLabel(currentComposer, 0) },
                )
            }
        }
    }, contentWindowInsets = WindowInsets(0)) { tabPadding ->
        AnimatedContent(
            targetState = route,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "route",
            modifier = Modifier
                .padding(tabPadding)
                .consumeWindowInsets(tabPadding),
        ) { target ->
            when (target) {
                // The usage tab is checked before the empty-accounts case, so this screen shows
                // even with no accounts.
                Route.Tokens -> TokensScreen(
                    demoMode = settings.demoMode,
                    onRefresh = viewModel::refreshAll,
                    onExitDemo = viewModel::exitDemo,
                    onSettings = { showSettings = true },
                )
                Route.Welcome -> WelcomeScreen(
                    onConnect = { connectProvider = it.id },
                    onExploreDemo = viewModel::enterDemo,
                )
                // Adding an account leaves demo mode first. A reconnect for an id that is no
                // longer listed does nothing.
                Route.Home -> HomeScreen(
                    accounts = accounts,
                    onRefresh = viewModel::refreshAll,
                    onAccountClick = { detailId = it },
                    onAdd = {
                        viewModel.exitDemo()
                        showPicker = true
                    },
                    onSettings = { showSettings = true },
                    onReconnect = { id -> accounts.firstOrNull { it.account.id == id }?.let { reconnect(it.account) } },
                    onErrorDetails = { errorId = it },
                    updateAvailable = update is UpdateState.Available,
                    demoMode = settings.demoMode,
                    onDemoExit = viewModel::exitDemo,
                )
                // providers lists each connected provider once, even when several accounts share
                // it.
                Route.Settings -> SettingsScreen(
                    settings = settings,
                    onSettingsChange = viewModel::updateSettings,
                    update = update,
                    onCheckUpdates = viewModel::checkForUpdates,
                    onInstallUpdate = viewModel::showUpdate,
                    pro = pro,
                    providers = accounts.map { it.account.provider }.distinct(),
                    onPro = { showPro = true },
                    onExitDemo = {
                        viewModel.exitDemo()
                        showSettings = false
                    },
                    onBack = { showSettings = false },
                )
                is Route.Detail -> accounts.firstOrNull { it.account.id == target.id }?.let { account ->
                    DetailScreen(
                        state = account,
                        onBack = { detailId = null },
                        onRefresh = { viewModel.refresh(account.account.id) },
                        onReplaceKey = { reconnect(account.account) },
                        onRename = { viewModel.rename(account.account.id, it) },
                        onShowWindow = { key, shown -> viewModel.setWindowShown(account.account.id, key, shown) },
                        onDisconnect = { viewModel.disconnect(account.account.id) },
                        onShowError = { errorId = account.account.id },
                        isDemo = settings.demoMode,
                    )
                }
            }
        }
    }

    // The sheet appears only while the account is still listed and still has a failure. A
    // successful retry closes it and resets errorId, so a later failure does not reopen it.
    val errorState = accounts.firstOrNull { it.account.id == errorId }
    // Keying the effect on whether a failure exists means it fires when the failure clears, for
    // example after a successful retry. It resets errorId then, so a later failure does not reopen
    // the sheet.
    val errorFailure = errorState?.failure
    LaunchedEffect(errorFailure == null) { if (errorFailure == null) errorId = null }
    if (errorState != null && errorFailure != null) {
        // onRetry waits, through join, for the refresh job started for this account to finish.
        ErrorDetailsSheet(
            state = errorState,
            failure = errorFailure,
            onReconnect = { reconnect(errorState.account) },
            onRetry = { viewModel.refresh(errorState.account.id).join() },
            onDismiss = { errorId = null },
        )
    }

    UpdateConfirmation(update)

    updatePrompt?.let { release ->
        val context = LocalContext.current
        // The version name is read once while the prompt stays composed. A null version name is
        // passed on as empty text.
        val currentVersion = remember {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }
        UpdatePrompt(
            release = release,
            currentVersion = currentVersion,
            onInstall = { installUpdate(release) },
            onDismiss = viewModel::dismissUpdatePrompt,
        )
    }

    // The provider picker decides between connecting directly and going through the pro sheet.
    if (showPicker) {
        ModalBottomSheet(
            onDismissRequest = { showPicker = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Text(
                stringResource(R.string.add_service),
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.xxl),
                style = MaterialTheme.typography.titleLarge,
            )
            // If canAddAccount refuses the provider, its id is kept in proProvider and the pro
            // sheet opens. The isPro effect above then resumes connecting once pro unlocks.
            ProviderList(
                onPick = { provider ->
                    showPicker = false
                    if (viewModel.canAddAccount(provider)) {
                        connectProvider = provider.id
                    } else {
                        proProvider = provider.id
                        showPro = true
                    }
                },
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = MaterialTheme.spacing.l,
                        end = MaterialTheme.spacing.l,
                        bottom = MaterialTheme.spacing.xxl,
                    ),
            )
        }
    }

    // darkTheme is inferred from the background's luminance, so it follows the colors actually in
    // use. Dismissing the sheet clears proProvider, so a later unlock does not open connect for an
    // abandoned provider, and it also resets the restore state.
    if (showPro) {
        ProSheet(
            pro = pro,
            providers = accounts.map { it.account.provider }.distinct(),
            pendingProvider = proProvider?.let { Provider.fromId(it) },
            darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f,
            onBuy = viewModel::buyPro,
            onBuyInStore = viewModel::buyInStore,
            onRestore = viewModel::restorePurchases,
            onActivateKey = viewModel::activateKey,
            onSendKey = viewModel::sendKey,
            onResetRestore = viewModel::resetRestore,
            onDismiss = {
                showPro = false
                proProvider = null
                viewModel.resetRestore()
            },
        )
    }

    // account is the one named by replacingId, or null when adding a new account. Providers with a
    // signIn go through SignInSheet, and all others get the credential ConnectSheet.
    connectProvider?.let { Provider.fromId(it) }?.let { provider ->
        val account = accounts.firstOrNull { it.account.id == replacingId }?.account
        if (provider.signIn != null) {
            // Dismissing cancels any sign-in still running before clearing the connect state.
            // onConnected runs only through the view model's completion callback.
            SignInSheet(
                provider = provider,
                state = connect,
                onSignIn = { openUrl, onConnected ->
                    viewModel.signIn(provider, account?.id, openUrl) { onConnected() }
                },
                onCancel = viewModel::cancelSignIn,
                onDismiss = {
                    viewModel.cancelSignIn()
                    dismiss()
                },
                onSubmitCode = viewModel::submitSignInCode,
            )
        } else {
            // When replacing, the sheet starts from the existing credentials and passes the
            // account id through. Editing any field clears the previous connect error.
            ConnectSheet(
                provider = provider,
                initial = account?.credentials,
                state = connect,
                onSubmit = { request, onConnected ->
                    viewModel.connect(request) { onConnected() }
                },
                onEdit = viewModel::clearConnectError,
                onDismiss = ::dismiss,
                replacing = account?.id,
            )
        }
    }
}
