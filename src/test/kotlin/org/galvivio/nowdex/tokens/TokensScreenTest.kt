/*
 * Drives the Usage tab's Compose UI under Robolectric, with a TokensServer reached through Http's
 * redirect property. Each test starts a fresh server seeded with a private and a public user, then
 * builds TokensScreen with its own TokensViewModel. The tests cover several paths. The link form
 * stores the username in SecretStore on success and nothing on failure. Clipboard paste looks for
 * a token in free text. Unlink clears both stored values. In demo mode, the day and model sheets
 * open from the scrolling list. A bar-chart press is dropped when it slides off the chart.
 * TokensClient maps each server refusal to its own TokensError.
 */
package org.galvivio.nowdex.tokens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.SecretStore
import org.galvivio.nowdex.data.tokens.TokensCalendar
import org.galvivio.nowdex.data.tokens.TokensClient
import org.galvivio.nowdex.data.tokens.TokensDemo
import org.galvivio.nowdex.data.tokens.TokensError
import org.galvivio.nowdex.data.tokens.TokensException
import org.galvivio.nowdex.data.tokens.TokensUsageSeries
import org.galvivio.nowdex.stubs.TokensServer
import org.galvivio.nowdex.ui.theme.NowdexTheme
import org.galvivio.nowdex.ui.tokens.TokensBarChart
import org.galvivio.nowdex.ui.tokens.TokensFormat
import org.galvivio.nowdex.ui.tokens.TokensScreen
import org.galvivio.nowdex.ui.tokens.TokensViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Usage tab against the tokens.ci stand-in, reached through [Http]'s redirect setting. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TokensScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started fresh in start for each test and closed in stop.
     */
    private lateinit var server: TokensServer
    /**
     * Rows dated yesterday in the local calendar fall inside the range the screen shows.
     */
    private val yesterday = TokensCalendar.key(LocalDate.now().minusDays(1))

    @Before
    fun start() {
        server = TokensServer().start()
        System.setProperty(Http.REDIRECT, server.url)
        server.addUser("octo", "Octo Cat", TOKEN, isPrivate = true)
        // The two rows add up to 1,000,000 + 200,000 + 300,000 + 400,000 + 100,000 + 0 = 2,000,000
        // tokens and 12.5 + 3.0 = 15.5 in cost. These are the totals the linking test waits for.
        server.addUsage("octo", TokensServer.Row(yesterday, "claude", "claude-opus", 1_000_000, 200_000, 300_000, 12.5, 40))
        server.addUsage("octo", TokensServer.Row(yesterday, "codex", "gpt-6", 400_000, 100_000, 0, 3.0, 10))
        // A public user whose token is not octo's. TokensClient must reject it when it is paired
        // with octo.
        server.addUser("pub", "Public One", "tkr_pub", isPrivate = false)
    }

    @After
    fun stop() {
        System.clearProperty(Http.REDIRECT)
        server.close()
    }

    private fun text(id: Int) = context.getString(id)

    // Built here rather than by viewModel(): AndroidViewModelFactory keeps the first test's Application.
    private fun showScreen(demoMode: Boolean = false, onExitDemo: () -> Unit = {}) {
        // A new view model for each call, so no profile state carries over between tests.
        val viewModel = TokensViewModel(context)
        compose.setContent {
            NowdexTheme(dynamicColor = false) { TokensScreen(demoMode, {}, onExitDemo, {}, viewModel) }
        }
    }

    /** Intro → steps with a private profile → the link form. */
    private fun openLinkForm() {
        showScreen()
        // Each control is scrolled into view first, since the form can run past the screen's
        // height.
        compose.onNodeWithText(text(R.string.tokens_set_up)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.tokens_private)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.tokens_signed_in)).performScrollTo().performClick()
    }

    private fun link(token: String) {
        openLinkForm()
        // The name is typed with a leading "@". The linking test expects "octo" to be stored, so
        // the "@" is dropped before saving.
        compose.onNodeWithText(text(R.string.tokens_username)).performScrollTo().performTextInput("@octo")
        compose.onNodeWithText(text(R.string.tokens_read_token)).performScrollTo().performTextInput(token)
        compose.onNodeWithText(text(R.string.tokens_link_button)).performScrollTo().performClick()
    }

    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun linksAPrivateProfileAndShowsItsTotals() {
        link(TOKEN)
        waitForText("Octo Cat")
        val format = TokensFormat(Locale.getDefault())
        // The formatted totals come from the seeded rows: 2,000,000 tokens and a cost of 15.5.
        waitForText(format.count(2_000_000.0))
        compose.onNodeWithText(format.cost(15.5)).assertExists()
        assertEquals("octo", SecretStore(context).read("tokens.username"))
    }

    @Test
    fun aWrongTokenShowsItsError() {
        link("tkr_wrong")
        waitForText(text(R.string.tokens_error_read_token))
        // A rejected token must leave no username behind.
        assertNull(SecretStore(context).read("tokens.username"))
    }

    @Test
    fun pasteFindsATokenInTheClipboardText() {
        openLinkForm()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // Text without a token must show the no-token message instead of filling the field.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "nothing here"))
        compose.onNodeWithText(text(R.string.paste)).performScrollTo().performClick()
        waitForText(text(R.string.tokens_no_token_in_clipboard))

        // The token is found inside surrounding text. The message from the first paste then goes
        // away.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "your read token: tkr_abc123 (keep it)"))
        compose.onNodeWithText(text(R.string.paste)).performScrollTo().performClick()
        waitForText("tkr_abc123")
        compose.onNodeWithText(text(R.string.tokens_no_token_in_clipboard)).assertDoesNotExist()
    }

    @Test
    fun unlinkReturnsToTheSetUpAndForgetsTheProfile() {
        link(TOKEN)
        waitForText("Octo Cat")
        // Unlink sits in the profile's actions menu. After it, both the username and the read
        // token must be gone.
        compose.onNodeWithContentDescription(text(R.string.tokens_profile_actions)).performClick()
        compose.onNodeWithText(text(R.string.tokens_unlink)).performClick()
        compose.onNodeWithText(text(R.string.tokens_set_up)).assertExists()
        assertNull(SecretStore(context).read("tokens.username"))
        assertNull(SecretStore(context).read("tokens.readToken"))
    }

    @Test
    fun demoProfileOpensTheDaySheetFromToday() {
        showScreen(demoMode = true)
        compose.onNodeWithText(text(R.string.tokens_demo_name)).assertExists()
        // The list is lazy, so Today has to be scrolled to before it can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(R.string.today)))
        compose.onNodeWithText(text(R.string.today)).performClick()
        // The day sheet is waited for by today's date in long format.
        waitForText(TokensFormat(Locale.getDefault()).long(TokensCalendar.todayKey()))
        compose.onNodeWithText("Claude Code").assertExists()
    }

    @Test
    fun demoModelsSheetListsEveryModelAndTheDemoExits() {
        var exited = false
        showScreen(demoMode = true) { exited = true }
        // The demo profile's last model is the one that is hidden until "show all" is tapped.
        val last = TokensDemo.profile(text(R.string.tokens_demo_name)).modelUsage.last().model
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(R.string.tokens_show_all)))
        compose.onNodeWithText(last).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.tokens_show_all)).performClick()
        // The models sheet adds a second scrollable list. The last of the two nodes is the sheet.
        compose.waitUntil { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(last))
        compose.onNodeWithText(text(R.string.demo_exit_short)).performClick()
        assertTrue(exited)
    }

    @Test
    fun aPressSlippingOffTheBarChartClearsItsSelection() {
        val dates = (1..5).map { "2024-01-0$it" }
        // Five equal bars with no average values, so only the bars and their tooltips are drawn.
        val series = TokensUsageSeries(dates.map { listOf(10.0) }, listOf("a"), dates, dates.map { 10.0 }, dates.map { null })
        val format = TokensFormat(Locale.getDefault())
        compose.setContent {
            NowdexTheme(dynamicColor = false) { TokensBarChart(series, TokensUsageSeries.Metric.Tokens, false, format) }
        }
        // The second bar's tooltip, which no axis label repeats.
        val tooltip = hasText(format.medium(dates[1]))
        // With five equal bars, a quarter of the width falls in the second bar, which spans
        // 20–40%. The press lands one pixel above y = 200dp, so the 3-pixel move below crosses
        // that edge.
        compose.onRoot().performTouchInput { down(Offset(width * 0.25f, 200.dp.toPx() - 1f)) }
        compose.onNode(tooltip).assertExists()
        // Off the chart's bottom edge by less than a drag, then up: the press is cancelled.
        compose.onRoot().performTouchInput {
            moveBy(Offset(0f, 3f))
            up()
        }
        compose.onNode(tooltip).assertDoesNotExist()
    }

    @Test
    fun clientMapsTheServersRefusals() = runBlocking {
        assertEquals("Public One", TokensClient.profile("pub", null).user.displayName)
        val errors = listOf("octo" to null, "octo" to "tkr_nope", "octo" to "tkr_pub", "nobody" to null).map { (user, token) ->
            try {
                TokensClient.profile(user, token)
                null
            } catch (e: TokensException) {
                e.error
            }
        }
        // In order, these are: a private profile with no token, a wrong token, another user's
        // token, and an unknown user.
        assertEquals(
            listOf(TokensError.NotFoundPrivate, TokensError.ReadToken, TokensError.Ambiguous, TokensError.NotFound),
            errors,
        )
    }

    private companion object {
        /**
         * octo's read token, matched by the server set up in start.
         */
        const val TOKEN = "tkr_good1"
    }
}
