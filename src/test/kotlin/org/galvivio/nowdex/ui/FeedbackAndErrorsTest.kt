/*
 * Tests the feedback and error UI under Robolectric by rendering single composables inside
 * NowdexTheme, with dynamic color off, and driving them through Compose semantics. The report test
 * points Http.REDIRECT at the FeedbackStandIn started in the field initializer. It toggles that
 * object's down flag to see first a failed send and then a successful one, and reads the JSON the
 * endpoint received. The shake test feeds accelerometer readings through Robolectric's shadow
 * SensorManager, and the sheet test reads the system clipboard. The shared failure and state
 * fields supply the error shown, and tearDown closes the endpoint and clears the process-wide
 * redirect property.
 */
package org.galvivio.nowdex.ui

import android.app.Application
import android.content.ClipboardManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.galvivio.nowdex.data.Account
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.ConnectionFailure
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Exchange
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.stubs.FeedbackStandIn
import org.galvivio.nowdex.ui.theme.NowdexTheme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class FeedbackAndErrorsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test method, so each test gets its own started
     * endpoint, which tearDown closes.
     */
    private val feedback = FeedbackStandIn().apply { start() }
    /**
     * A 503 server error with one recorded exchange whose body is "down"; that body comes back as
     * the report's "response" and as the last line of the copied text.
     */
    private val failure = ConnectionFailure.next(
        ProviderError.Server(503),
        listOf(Exchange("GET", "chatgpt.com", "/backend-api/wham/usage", 503, 4, null, "down")),
        null,
    )
    private val state = AccountState(Account.create(Provider.Codex, Credentials(key = "k"), null), failure = failure)

    @After
    fun tearDown() {
        feedback.close()
        // System properties are process-wide, so a leftover redirect would send a later test's
        // requests to this closed endpoint.
        System.clearProperty(Http.REDIRECT)
    }

    @Test
    fun aReportFromTheComposerReachesTheEndpointWithItsAttachmentsAndAFailedSendIsShown() {
        System.setProperty(Http.REDIRECT, feedback.url)
        // With down set, the first Send must fail and record nothing; the second Send reuses the
        // same dialog, so the typed message has to survive a failed attempt.
        feedback.down = true
        compose.setContent {
            NowdexTheme(dynamicColor = false) {
                // The Button reads LocalReportFeedback from inside FeedbackHost's content, which
                // is where the host supplies the report callback; shakeEnabled is false, so no
                // sensor is involved here.
                FeedbackHost(shakeEnabled = false, recentFailures = { null }) {
                    val report = LocalReportFeedback.current
                    Button(onClick = { report(FeedbackContext.failure("Couldn't update Codex", Provider.Codex, failure)) }) { Text("open") }
                }
            }
        }
        compose.onNodeWithText("open").performClick()
        compose.onNodeWithText("What went wrong?").performTextInput("The card stays red")
        compose.onNodeWithText("Send").performClick()
        // The outcome appears only after the request completes, so the test polls for up to 10
        // seconds instead of asserting at once.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTextExactly("Couldn't send. Try again.")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(feedback.reports.isEmpty())

        feedback.down = false
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTextExactly("Report sent")).fetchSemanticsNodes().isNotEmpty() }
        val report = JSONObject(feedback.reports.single())
        assertEquals("The card stays red", report.getString("message"))
        assertEquals(failure.reference, report.getString("reference"))
        assertEquals("Couldn't update Codex", report.getString("about"))
        // Expected errorDetail is the lower-cased provider, a colon, then the error's data-class
        // text: "codex: Server(status=503)".
        assertEquals("codex: Server(status=503)", report.getString("errorDetail"))
        assertEquals("down", report.getString("response"))
        assertTrue(report.getJSONObject("device").has("android"))
        // After a successful send the failure's reference is shown to the user.
        compose.onNodeWithText(failure.reference).assertIsDisplayed()
    }

    @Test
    fun aShakeOpensTheReportDialog() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        compose.setContent {
            NowdexTheme(dynamicColor = false) {
                FeedbackHost(shakeEnabled = true, recentFailures = { null }) { Text("home") }
            }
        }
        // Idling first lets the host compose and register its listener; the shadow only delivers
        // events to listeners registered at that moment.
        compose.waitForIdle()
        // This gentle reading must not open the dialog; the next, much larger on x and y, must.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 9.8f, 9.8f)).build(),
        )
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasTextExactly("Shake to report")).fetchSemanticsNodes().isEmpty())
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(25f, 18f, 9.8f)).build(),
        )
        compose.onNodeWithText("Shake to report").assertIsDisplayed()
        compose.onNodeWithText("Share a suggestion").assertIsDisplayed()
    }

    @Test
    fun theErrorSheetCopiesTheReferenceToTheClipboard() {
        compose.setContent {
            NowdexTheme(dynamicColor = false) {
                ErrorDetailsSheet(state = state, failure = failure, onReconnect = {}, onRetry = {}, onDismiss = {})
            }
        }
        compose.onNodeWithText("Copy").performClick()
        compose.onNodeWithText("Copied").assertIsDisplayed()
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Error ID: ${failure.reference}\nServer(status=503)\n\ndown", copied)
    }

    /**
     * Exact matching keeps "Report sent" from matching a longer label that only contains it.
     */
    private fun hasTextExactly(text: String) = androidx.compose.ui.test.hasText(text, substring = false)
}
