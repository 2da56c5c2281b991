/*
 * Renders the Usage tab. TokensScreen collects TokensViewModel's state and picks what to show: the
 * profile, the set-up flow, a full-screen error or a spinner. A demo profile, built when the app
 * is in demo mode or the user chose to explore, takes the place of the loaded one and turns off
 * the refresh indicator, the error banner and the account menu. ProfileContent lays the profile
 * out as a lazy list of cards and owns the flags that open each bottom sheet. Each sheet is shown
 * while its flag is set, and its onDismiss clears that flag.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.tokens.TokensCalendar
import org.galvivio.nowdex.data.tokens.TokensClient
import org.galvivio.nowdex.data.tokens.TokensDemo
import org.galvivio.nowdex.data.tokens.TokensError
import org.galvivio.nowdex.data.tokens.TokensHabits
import org.galvivio.nowdex.data.tokens.TokensHeatmap
import org.galvivio.nowdex.data.tokens.TokensProfile
import org.galvivio.nowdex.ui.theme.spacing
import org.galvivio.nowdex.ui.tokens.TokensComponentsSingletons as Components
import org.galvivio.nowdex.ui.tokens.TokensScreenSingletons as Screen

/**
 * The Usage tab: the set-up flow until a tokens.ci profile is linked, then the profile. In demo mode
 * (or after "Explore demo") the demo profile shows instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TokensScreen(
    demoMode: Boolean,
    onRefresh: () -> Unit,
    onExitDemo: () -> Unit,
    onSettings: () -> Unit,
    viewModel: TokensViewModel = viewModel(),
) {
    // Lifecycle-aware collection, so state updates are only collected while the screen's lifecycle
    // is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    // Saveable, so a user who chose to explore stays in the demo across configuration changes. The
    // menu flag below is plain remember and resets instead.
    var exploring by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // Read from resources so the demo profile gets a localized name. It is also a key of the
    // remember below.
    val demoName = stringResource(R.string.tokens_demo_name)
    // The demo profile is rebuilt only when demo turns on or off or its name changes. Otherwise it
    // is null, and the loaded profile shows.
    val demo = remember(demoMode || exploring, demoName) {
        if (demoMode || exploring) TokensDemo.profile(demoName) else null
    }
    // The demo profile, when present, wins over whatever the view model has loaded.
    val profile = demo ?: state.profile
    // A stored username counts as linked only outside the demo, so the account menu never shows
    // over demo data.
    val linked = demo == null && state.username != null

    Scaffold(
        topBar = {
            TopAppBar(
                title = Screen.title,
                actions = {
                    if (demo != null) {
                        // Leaving the demo always clears the local exploring flag. onExitDemo is
                        // called only when the app-wide demoMode is on, since exploring alone is
                        // local to this screen.
                        FilledTonalButton(
                            onClick = {
                                exploring = false
                                if (demoMode) onExitDemo()
                            },
                            content = Screen.exitDemoLabel,
                        )
                    }
                    IconButton(onClick = onSettings, content = Screen.settingsIcon)
                    if (linked) {
                        // Opens the account menu below. Each menu item closes the menu before
                        // acting.
                        IconButton(onClick = { menu = true }, content = Screen.profileActionsIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // The !! depends on linked, which is true only when state.username was
                            // non-null at composition.
                            DropdownMenuItem(
                                text = Screen.openOnSiteLabel,
                                leadingIcon = Screen.openOnSiteIcon,
                                onClick = {
                                    menu = false
                                    TokensOpenUriReference(uriHandler)(TokensClient.profileUrl(state.username!!))
                                },
                            )
                            // Unlinking cancels any load and clears the stored account. The
                            // emptied state then leads back to the set-up branch.
                            DropdownMenuItem(
                                text = Screen.unlinkLabel,
                                leadingIcon = Screen.unlinkIcon,
                                onClick = {
                                    menu = false
                                    TokensUnlinkReference(viewModel)()
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. A profile is shown even when an error is present, which then
            // appears as a banner. Set-up shows whenever not linked. A full-screen error appears
            // only when linked with no profile. The spinner covers the first load.
            when {
                // In the demo, pulling still calls onRefresh but never reloads the view model, and
                // the indicator stays off.
                profile != null -> PullToRefreshBox(
                    isRefreshing = demo == null && state.loading,
                    onRefresh = {
                        onRefresh()
                        if (demo == null) viewModel.refresh()
                    },
                ) {
                    // The demo hides the view model's error, so a failed real load never shows
                    // over demo data.
                    ProfileContent(profile, if (demo == null) state.error else null, TokensRefreshReference(viewModel))
                }
                !linked -> TokensSetup(
                    state,
                    TokensLinkReference(viewModel),
                    TokensClearErrorReference(viewModel),
                    onExplore = { exploring = true },
                )
                // state is a delegated property, so Kotlin cannot smart-cast state.error after the
                // null check, hence the !!.
                state.error != null -> ErrorState(tokensErrorText(state.error!!), viewModel)
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        }
    }
}

/**
 * A full-screen error for a linked account with no profile, with a retry and a way to unlink.
 */
@Composable
private fun ErrorState(message: String, viewModel: TokensViewModel) {
    Column(
        Modifier.fillMaxSize().padding(MaterialTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyLarge)
        Button(onClick = TokensRefreshReference(viewModel), content = Screen.tryAgainLabel)
        TextButton(onClick = TokensUnlinkReference(viewModel), content = Screen.unlinkButtonLabel)
    }
}

/**
 * Lays out the profile as cards: error banner, identity, totals, bar chart, heatmap, weekday
 * habits, top models and attribution. The three sheets are composed after the list.
 */
@Composable
private fun ProfileContent(profile: TokensProfile, error: TokensError?, onRetry: () -> Unit) {
    val format = rememberTokensFormat()
    // Plain remember, so chart options reset to their defaults when the activity is recreated,
    // while the sheet flags below survive.
    var options by remember { mutableStateOf(TokensChartOptions()) }
    var showOptions by rememberSaveable { mutableStateOf(false) }
    var showModels by rememberSaveable { mutableStateOf(false) }
    // Null means no day sheet. Any non-null key opens DaySheet for that day.
    var dayKey by rememberSaveable { mutableStateOf<String?>(null) }
    // The series is recomputed only when the profile or the chart options change.
    val series = remember(profile, options) { options.series(profile) }
    // The heatmap ends at dateRange.end or today. Unlike the bar chart, it does not look at
    // chartRange.
    val heatmap = remember(profile) {
        TokensHeatmap.make(profile.contributions, profile.dateRange.end ?: TokensCalendar.todayKey())
    }
    val habits = remember(profile) { TokensHabits.make(profile.contributions) }
    val user = profile.user
    // Starts null and reloads whenever avatarUrl changes. A null URL leaves the value null, and
    // then no avatar image is drawn.
    val avatar by produceState<ImageBitmap?>(null, user.avatarUrl) { value = user.avatarUrl?.let { loadAvatarImage(it) } }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MaterialTheme.spacing.l,
            end = MaterialTheme.spacing.l,
            bottom = MaterialTheme.spacing.xxl,
        ),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
    ) {
        // Shown above the profile when a later load failed but an earlier profile is still
        // displayed.
        if (error != null) {
            item {
                TokensCard {
                    Text(tokensErrorText(error), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onRetry, content = Screen.tryAgainLabel)
                }
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                avatar?.let { Image(it, contentDescription = null, modifier = Modifier.size(48.dp).clip(CircleShape)) }
                Column(Modifier.weight(1f)) {
                    // Falls back to the username when no display name is set.
                    Text(user.displayName ?: user.username, style = MaterialTheme.typography.titleLarge)
                    // Gives "@name · verified" for verified users and just "@name" otherwise.
                    Text(
                        "@" + user.username + if (user.verified) " · " + stringResource(R.string.tokens_verified) else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The rank stat is added only when the profile has a rank. It is converted to
                // Double for grouping.
                user.rank?.let { rank -> Stat(stringResource(R.string.tokens_rank), "#" + format.grouped(rank.toDouble())) }
            }
        }
        // listOfNotNull drops a null reason, leaving only the banned label.
        if (profile.banned) {
            item {
                Text(
                    listOfNotNull(stringResource(R.string.tokens_banned), profile.banReason).joinToString(" "),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        item {
            TokensCard {
                Row {
                    // Each stat has weight 1f, so the three share the row in equal thirds.
                    Stat(stringResource(R.string.tokens_total), format.count(profile.stats.totalTokens), Modifier.weight(1f))
                    Stat(stringResource(R.string.tokens_cost), format.cost(profile.stats.totalCost), Modifier.weight(1f))
                    Stat(stringResource(R.string.tokens_active_days), format.grouped(profile.stats.activeDays), Modifier.weight(1f))
                }
            }
        }
        item {
            TokensCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.tokens_daily), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { showOptions = true }, content = Screen.chartOptionsIcon)
                }
                // The average line is drawn only when the option is on and the series supports
                // one.
                TokensBarChart(series, options.metric, options.showsAverage && series.supportsAverage, format)
            }
        }
        item {
            TokensCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.tokens_latest_year), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // The Today chip opens the day sheet for today's key, even when today has no
                    // contributions.
                    Surface(
                        onClick = { dayKey = TokensCalendar.todayKey() },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        content = Screen.todayLabel,
                    )
                }
                // Tapping a heatmap day stores its key in dayKey, which opens the day sheet below.
                TokensHeatmapChart(heatmap, dayKey ?: "", format) { dayKey = it }
            }
        }
        item {
            TokensCard {
                Text(stringResource(R.string.tokens_habits), style = MaterialTheme.typography.titleMedium)
                TokensWeekdayChart(habits, format)
                // A negative topWeekday hides the top-weekday line.
                if (habits.topWeekday >= 0) {
                    Text(
                        stringResource(R.string.tokens_top_weekday, format.weekdayName(habits.topWeekday)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        item {
            TokensCard {
                Text(stringResource(R.string.tokens_models), style = MaterialTheme.typography.titleMedium)
                // Peak spans the whole list, not just the five shown, so bars here scale the same
                // as in ModelsSheet.
                val peak = profile.modelUsage.maxOfOrNull { it.tokens } ?: 0.0
                // Takes the first five in the list's existing order. No sorting happens here.
                profile.modelUsage.take(TOP_MODELS).forEach { ModelRow(it, peak, format) }
                // An empty list shows a message. More than five models shows a show-all button.
                // One to five shows neither.
                if (profile.modelUsage.isEmpty()) {
                    Text(stringResource(R.string.tokens_no_models), color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (profile.modelUsage.size > TOP_MODELS) {
                    TextButton(onClick = { showModels = true }, content = Screen.showAllLabel)
                }
            }
        }
        item { Components.attribution() }
    }

    // The sheets are composed after the LazyColumn, not as list items, so each one stays open
    // while the list scrolls.
    if (showOptions) {
        // Each chip tap replaces options at once, which recomputes the series while the sheet
        // stays open.
        ChartOptionsSheet(options, profile.clients, { options = it }, onDismiss = { showOptions = false })
    }
    if (showModels) {
        ModelsSheet(profile.modelUsage, format, onDismiss = { showModels = false })
    }
    dayKey?.let { key ->
        val day = profile.contributions.firstOrNull { it.date == key } ?: TokensProfile.Day.empty(key)
        DaySheet(day, format, onDismiss = { dayKey = null })
    }
}

/**
 * A value over its label, with the label in the muted onSurfaceVariant colour.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
        Text(value, style = MaterialTheme.typography.titleLarge)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * How many models the profile card lists before offering the full sheet.
 */
private const val TOP_MODELS = 5
