/*
 * Runs MainActivity end to end under Robolectric at a fixed screen size, with every app request
 * redirected to one UsageServer. The Ollama, Codex and Kimi objects register on that server, and
 * SignInStandIn registers each sign-in provider's authorize and token URLs (and Kimi's device
 * URL). The RuleChain wraps the activity rule in an ExternalResource. That resource resets
 * process-wide singletons, seeds the Ollama account and starts the server before the activity
 * launches, and closes the server and clears the redirect once the activity rule is done. Helpers
 * navigate from Welcome (choose, connectOllama, openProSheet), and openedPage consumes the next
 * browser intent the app started.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.galvivio.nowdex.MainActivity
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.Settings
import org.galvivio.nowdex.data.UsageDisplay
import org.galvivio.nowdex.forgetRepository
import org.galvivio.nowdex.stubs.CodexStandIn
import org.galvivio.nowdex.stubs.KimiStandIn
import org.galvivio.nowdex.stubs.LicenseStandIn
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.OllamaStandIn
import org.galvivio.nowdex.stubs.SignInStandIn
import org.galvivio.nowdex.stubs.UsageServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a user runs it: MainActivity with the usage and sign-in stand-ins behind every request. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    private val server = UsageServer()
    private val ollama = OllamaStandIn(server)
    /**
     * One day ahead, so every meter's reset time lies in the future.
     */
    private val until = System.currentTimeMillis() + 86_400_000L
    private val signIn = SignInStandIn().apply {
        Provider.Codex.signIn!!.let { register(server, it.authorizeUrl, it.tokenUrl) }
        Provider.Kimi.signIn!!.let { register(server, it.authorizeUrl, it.tokenUrl, it.deviceUrl) }
        user = "ada@example.com"
        // A 1-second poll interval keeps each device-grant poll well inside waitFor's 10-second
        // limit.
        pollSeconds = 1
    }
    /**
     * Not a rule by itself: the chain below runs it inside the setup resource, so the activity
     * launches only after the server is up.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Process-wide singletons outlive Robolectric's per-test application: start each test on a fresh one.
            forgetRepository()
            // Clears the factory's cached instance by reflection so it is rebuilt with this test's
            // Application rather than the previous test's.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Only "ol-key" is known: session 40 of 100 used gives 60% left, weekly 10 of 100
            // gives 90% left.
            ollama.accounts["ol-key"] = OllamaStandIn.Account(session = Meter(100.0, 40.0, until), weekly = Meter(100.0, 10.0, until + 1000))
            System.setProperty(Http.REDIRECT, server.start().url)
        }

        override fun after() {
            server.close()
            System.clearProperty(Http.REDIRECT)
        }
    }).around(compose)


    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Polls for up to 10 seconds until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun inDialog(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /** Welcome → a provider. */
    private fun choose(provider: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(provider))
        compose.onNodeWithText(provider).performClick()
    }

    /** The page the app opened in the browser. */
    private fun openedPage(): String {
        // nextStartedActivity removes the intent it returns, so each call waits for and yields the
        // next page the app opened.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        return shadowOf(compose.activity).nextStartedActivity.dataString!!
    }

    /** Welcome → a provider → its key → Connect. */
    private fun connectOllama(key: String) {
        choose("Ollama")
        compose.onNode(hasSetTextAction()).performTextInput(key)
        compose.onNodeWithText(text(R.string.connect)).performClick()
    }

    /** Welcome → the demo → Settings → its Pro row. */
    private fun openProSheet() {
        compose.onNodeWithText(text(R.string.demo_explore)).performScrollTo().performClick()
        waitFor(hasText(text(R.string.demo_banner_body)))
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.pro_unlock_plain)).performClick()
    }

    @Test
    fun welcomeOpensTheDemoAccountsAndExitingReturns() {
        waitFor(hasText(text(R.string.welcome_title)))
        compose.onNodeWithText(text(R.string.demo_explore)).performScrollTo().performClick()
        waitFor(hasText(text(R.string.demo_banner_body)))
        listOf("Codex", "Claude", "Cursor", "DeepSeek").forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.demo_exit_short)))
        compose.onNodeWithText(text(R.string.demo_exit_short)).performClick()
        waitFor(hasText(text(R.string.welcome_title)))
    }

    @Test
    fun aKeyConnectsTheServiceAndAWrongKeyShowsItsError() {
        // "ol-unknown" is not in the seeded accounts, so the server refuses it.
        connectOllama("ol-unknown")
        waitFor(hasText(text(R.string.error_unauthorized, "Ollama")))

        // Spaces around a pasted key are not sent.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ol-key ")
        compose.onNodeWithText(text(R.string.connect)).performClick()
        waitFor(hasText(text(R.string.percent_left, "60%")))
        compose.onNodeWithText("Ollama").assertExists()
        // 60% is the session meter and 90% the weekly one, both from the seeded account.
        compose.onNodeWithText(text(R.string.percent_left, "90%")).assertExists()
    }

    @Test
    fun detailHidesAWindowAndDisconnects() {
        connectOllama("ol-key")
        waitFor(hasText(text(R.string.percent_left, "60%")))
        compose.onNodeWithText("Ollama").performClick()

        // The weekly window's row under "shown on the main screen": hidden from Home.
        val weeklyRow = hasText(text(R.string.window_weekly)) and hasClickAction()
        compose.onNode(hasScrollAction()).performScrollToNode(weeklyRow)
        compose.onNode(weeklyRow).performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(hasText(text(R.string.percent_left, "60%")))
        // Once the weekly window is hidden, its 90% must be gone from Home.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.percent_left, "90%")).fetchSemanticsNodes().size)

        compose.onNodeWithText("Ollama").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.disconnect, "Ollama")))
        compose.onNodeWithText(text(R.string.disconnect, "Ollama")).performClick()
        // The confirmation button has the same label as the row that opened it, so the match is
        // limited to the dialog.
        inDialog(text(R.string.disconnect, "Ollama")).performClick()
        waitFor(hasText(text(R.string.welcome_title)))
    }

    @Test
    fun settingsChangeHowHomeShowsUsage() {
        connectOllama("ol-key")
        waitFor(hasText(text(R.string.percent_left, "60%")))
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.show_limits_as)))
        compose.onNodeWithText(text(R.string.show_limits_as)).performClick()
        inDialog(text(R.string.used)).performClick()
        // The choice is persisted at once, before leaving Settings.
        assertEquals(UsageDisplay.Used, Settings.load(compose.activity).usageDisplay)
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        // Showing used instead of left turns the session's 60% left into 40% used.
        waitFor(hasText(text(R.string.percent_used, "40%")))
    }

    @Test
    fun theLicenceServerRefusesAKeyInTheProSheet() {
        openProSheet()
        compose.onNodeWithText(text(R.string.pro_enter_key)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("NWDX-AAAAA-BBBBB-CCCCC-DDDDD")
        // The licence endpoint starts only after the key is typed, and the redirect moves to it;
        // use closes it when the block ends.
        LicenseStandIn().start().use { license ->
            System.setProperty(Http.REDIRECT, license.url)
            compose.onNodeWithText(text(R.string.pro_activate)).performScrollTo().performClick()
            waitFor(hasText(text(R.string.pro_error_not_found)))
            // Exactly one activation request reached the endpoint.
            assertEquals(1, license.requests.count { it.first == "POST /android/activate" })
        }
    }

    @Test
    fun theStorePurchaseInTheProSheetIsUnavailableAndSettingsStayFree() {
        openProSheet()
        // The sheet's second "Unlock Pro" is the store's, above its footnote.
        compose.onAllNodesWithText(text(R.string.pro_unlock)).onLast().performScrollTo().performClick()
        // After the store purchase fails, the note that settings stay free must still be shown.
        waitFor(hasText(text(R.string.pro_error_unavailable)))
        compose.onNodeWithText(text(R.string.pro_settings_free)).assertExists()
    }

    @Test
    fun codexSignsInWithThePastedCodeAndRefreshesItsUsage() {
        val codex = CodexStandIn(server, signIn).apply {
            // One window of 5 * 3600 = 18000 seconds with 30 of 100 used, so Home should show 70%
            // left.
            accounts["ada@example.com"] = CodexStandIn.Account(primary = CodexStandIn.Window(5 * 3600, Meter(100.0, 30.0, until)))
        }
        choose("Codex")
        // No code can be pasted before the sign-in is under way.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.sign_in_paste_submit)).fetchSemanticsNodes().size)
        compose.onNodeWithText(text(R.string.continue_to, "Codex")).performClick()
        // The code returned for the opened authorize page is typed in as if pasted.
        compose.onNode(hasSetTextAction()).performTextInput(signIn.open(server, openedPage()))
        compose.onNodeWithText(text(R.string.sign_in_paste_submit)).performScrollTo().performClick()
        waitFor(hasText(text(R.string.percent_left, "70%")))

        // Adding 20 brings usage to 50, so the refresh should show 50% left.
        codex.use("ada@example.com", 20.0)
        compose.onNodeWithContentDescription(text(R.string.refresh)).performClick()
        waitFor(hasText(text(R.string.percent_left, "50%")))
    }

    @Test
    fun kimiSignsInByTheDeviceGrantOnceApprovedAndShowsADenial() {
        // The first meter has 26 of 100 used, giving the expected 74% left; the second has 10 of
        // 40 used.
        KimiStandIn(server, signIn).accounts["ada@example.com"] = KimiStandIn.Account(Meter(100.0, 26.0, until), Meter(40.0, 10.0, until))
        choose("Kimi")
        compose.onNodeWithText(text(R.string.continue_to, "Kimi")).performClick()
        // Denying the grant must show the rejection error, after which Continue starts a fresh
        // attempt.
        signIn.approve(server, openedPage(), allow = false)
        waitFor(hasText(text(R.string.error_login_rejected, "Kimi")))

        compose.onNodeWithText(text(R.string.continue_to, "Kimi")).performClick()
        val page = openedPage()
        // The code shown in the app must equal the user_code parameter of the page that was
        // opened.
        waitFor(hasText(text(R.string.sign_in_code_label, page.substringAfter("user_code="))))
        compose.onNodeWithText(text(R.string.waiting_for_approval)).assertExists()
        signIn.approve(server, page)
        waitFor(hasText(text(R.string.percent_left, "74%")))
    }
}
