/*
 * Checks CodexService reading a signed-in account from CodexStandIn. Rate windows are labelled
 * from their length in seconds and extra model windows by name, alongside a credit balance. Reset
 * credits are counted and then listed by expiry. The token comes from SignInStandIn, and the
 * account id passed as userId must match.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.CodexStandIn
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.SignInStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class CodexServiceTest : StandInTest() {
    private val signIn = SignInStandIn()
    private val codex = CodexStandIn(server, signIn)
    /**
     * issue returns a pair, and its first part is the access token sent to the service.
     */
    private val token = signIn.issue("cx@example.com").first
    private val reset = 1_900_000_000_000L

    @Test
    fun readsWindowsCreditsAndResetCreditsSortedByExpiry() {
        // Every meter has a limit of 100, so the 30 used below reads as 30% in each window. A
        // length of 5 × 3600 seconds maps to the 5-hour label, and 3 days maps to codex_day_limit
        // with the day count 3.
        codex.accounts["cx@example.com"] = CodexStandIn.Account(
            "plus", "acct-1",
            primary = CodexStandIn.Window(5 * 3600, Meter(100.0, resetAt = reset)),
            secondary = CodexStandIn.Window(3 * 86400, Meter(100.0, resetAt = reset + 1000)),
            additional = mutableMapOf("GPT-5-Codex" to CodexStandIn.Window(7 * 86400, Meter(100.0, resetAt = reset + 2000))),
            credits = 12.5,
            resetCredits = mutableMapOf("b" to reset + 5000, "a" to null, "c" to reset),
        )
        // The 30 used shows in all three windows.
        codex.use("cx@example.com", 30.0)

        val snapshot = run { CodexService.fetch(Credentials(token, userId = "acct-1")) }.snapshot

        // Each reset credit becomes a detail whose value is its expiry text.
        fun credit(expiry: Label) = UsageFigure(label(R.string.codex_reset_credit), Value.Text(expiry))
        // Reset credits come out soonest expiry first: c at reset, then b at reset + 5000, then a,
        // which never expires, last. Their count of 3 is a figure next to the 12.5 credits, and
        // the plan code plus is shown as Plus.
        assertEquals(
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.window_5_hour), 30.0, reset),
                    UsageWindow(label(R.string.codex_day_limit, 3L), 30.0, reset + 1000),
                    UsageWindow(Label.Text("GPT-5-Codex"), 30.0, reset + 2000),
                ),
                figures = listOf(UsageFigure(label(R.string.credits), Value.Count(12.5)), UsageFigure(label(R.string.codex_reset_credits), Value.Count(3.0))),
                details = listOf(
                    credit(label(R.string.codex_expires, Value.Date(reset))),
                    credit(label(R.string.codex_expires, Value.Date(reset + 5000))),
                    credit(label(R.string.codex_does_not_expire)),
                ),
                plan = "Plus",
            ),
            snapshot,
        )
    }

    @Test
    fun refusedTokens() {
        codex.accounts["cx@example.com"] = CodexStandIn.Account(accountId = "acct-1")
        // An empty token is InvalidKey.
        assertFails(ProviderError.InvalidKey) { CodexService.fetch(Credentials("")) }
        // A valid token sent with a different account id is refused.
        assertFails(ProviderError.Unauthorized) { CodexService.fetch(Credentials(token, userId = "acct-2")) }
        // A token that the sign-in side never issued is refused too.
        assertFails(ProviderError.Unauthorized) { CodexService.fetch(Credentials("cx-expired")) }
    }
}
