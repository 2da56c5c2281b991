/*
 * Checks one provider service per test, each against its own StandIn class on the shared server.
 * Balances, credit pools and rate windows are set up, partly used, then read back as the snapshot
 * the service builds. Services that take a token get one from a single SignInStandIn, for an
 * account keyed by user; the others use a fixed key. The expected percentages follow from the
 * amounts used, and several tests also check how a refused key or a blocked site maps to
 * ProviderError.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.AntigravityStandIn
import org.galvivio.nowdex.stubs.ClaudeStandIn
import org.galvivio.nowdex.stubs.DeepSeekStandIn
import org.galvivio.nowdex.stubs.GrokStandIn
import org.galvivio.nowdex.stubs.KimiStandIn
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.MiniMaxStandIn
import org.galvivio.nowdex.stubs.MuseCodeStandIn
import org.galvivio.nowdex.stubs.OpenRouterStandIn
import org.galvivio.nowdex.stubs.QoderStandIn
import org.galvivio.nowdex.stubs.SignInStandIn
import org.galvivio.nowdex.stubs.WorkBuddyStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each service read through `Http`'s redirect from the stand-ins, which hold the accounts' state. */
class MoreProviderServicesTest : StandInTest() {
    /**
     * One sign-in issuer, shared by every service here that takes a token.
     */
    private val signIn = SignInStandIn()
    /**
     * The current time rounded down to a whole second; resets are set as offsets from it.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val hour = 3_600_000L

    /**
     * Credentials holding the first part of the token issued for the user.
     */
    private fun token(user: String) = Credentials(signIn.issue(user).first)

    @Test
    fun deepSeekShowsTheBalanceLeftAfterSpending() {
        val stand = DeepSeekStandIn(server).apply { accounts["sk-ds"] = DeepSeekStandIn.Account(granted = 5.0, toppedUp = 13.4) }
        // The 2 spent comes out of the granted 5, leaving 3.00 granted and 13.40 topped up, or
        // 16.40 in all.
        stand.spend("sk-ds", 2.0)
        val snapshot = runBlocking { DeepSeekService.fetch(Credentials("sk-ds")) }.snapshot
        // Amounts are written with two decimals because BigDecimal equality also compares scale.
        fun usd(s: String) = Value.Money(BigDecimal(s), "USD")
        assertEquals(UsageFigure(label(R.string.total_balance), usd("16.40")), snapshot.headline)
        assertEquals(listOf(UsageFigure(label(R.string.granted), usd("3.00")), UsageFigure(label(R.string.topped_up), usd("13.40"))), snapshot.figures)
        // The account's status appears as a detail.
        assertEquals(listOf(UsageFigure(label(R.string.status), Value.Text(label(R.string.status_available)))), snapshot.details)
        assertFails(ProviderError.Unauthorized) { DeepSeekService.fetch(Credentials("sk-unknown")) }
        stand.blocked = true
        // A blocking site gives BlockedBySite even for a known key.
        assertFails(ProviderError.BlockedBySite) { DeepSeekService.fetch(Credentials("sk-ds")) }
    }

    @Test
    fun openRouterNeedsAManagementKey() {
        val stand = OpenRouterStandIn(server).apply {
            // Both keys hold the same credits; only the management key may read them.
            accounts["mgmt"] = OpenRouterStandIn.Account(management = true, credits = 100.5)
            accounts["model"] = OpenRouterStandIn.Account(management = false, credits = 100.5)
        }
        stand.spend("mgmt", 25.75)
        val snapshot = runBlocking { OpenRouterService.fetch(Credentials("mgmt")) }.snapshot
        // 100.5 − 25.75 = 74.75 is the balance, and the used amount is the second figure.
        assertEquals(UsageFigure(label(R.string.balance), Value.Money(BigDecimal("74.75"), "USD")), snapshot.headline)
        assertEquals(UsageFigure(label(R.string.used), Value.Money(BigDecimal("25.75"), "USD")), snapshot.figures[1])
        // A key without management rights fails as ModelApiKey.
        assertFails(ProviderError.ModelApiKey) { OpenRouterService.fetch(Credentials("model")) }
    }

    @Test
    fun miniMaxReadsRemainingCountsOnTheAccountsSite() {
        val stand = MiniMaxStandIn(server).apply {
            // Both meters belong to an account on the China site.
            accounts["cp-cn"] = MiniMaxStandIn.Account(Meter(1500.0, resetAt = now + 2 * hour), Meter(15000.0, resetAt = now + 50 * hour), china = true)
        }
        stand.use("cp-cn", 300.0)
        // 300 of 1500 is 20% and 300 of 15000 is 2%, read through the China region.
        val windows = runBlocking { MiniMaxService.fetch(Credentials("cp-cn", region = "china")) }.snapshot.windows
        assertEquals(
            listOf(
                UsageWindow(label(R.string.window_5_hour), 20.0, now + 2 * hour, Value.Count(300.0), Value.Count(1500.0)),
                UsageWindow(label(R.string.window_weekly), 2.0, now + 50 * hour, Value.Count(300.0), Value.Count(15000.0)),
            ),
            windows,
        )
        // The global site does not know a China key; it says so in base_resp, with HTTP 200.
        assertFails(ProviderError.Unauthorized) { MiniMaxService.fetch(Credentials("cp-cn", region = "global")) }
    }

    @Test
    fun qoderTradesThePatForAJobTokenAndReadsEachCreditPool() {
        val stand = QoderStandIn(server).apply {
            // The plan pool starts unused, and the add-on pool already has 1000 used.
            accounts["pt-1"] = QoderStandIn.Account(plan = Meter(2000.0), addOn = Meter(4000.0, used = 1000.0))
        }
        // The 500 goes to the plan pool only.
        stand.use("pt-1", 500.0)
        val windows = runBlocking { QoderService.fetch(Credentials("pt-1")) }.snapshot.windows
        // The plan pool is 500 of 2000, or 25%, and the add-on pool is 1000 of 4000, or 25%;
        // neither pool has a reset time.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.qoder_plan_credits), 25.0, null, Value.Count(500.0), Value.Count(2000.0)),
                UsageWindow(label(R.string.qoder_addon_credits), 25.0, null, Value.Count(1000.0), Value.Count(4000.0)),
            ),
            windows,
        )
        // An unknown personal access token is Unauthorized.
        assertFails(ProviderError.Unauthorized) { QoderService.fetch(Credentials("pt-unknown")) }
    }

    @Test
    fun claudeReadsThePlanWindowsAndExtraUsage() {
        val stand = ClaudeStandIn(server, signIn).apply {
            // Extra usage is counted in cents: 1250 of 5000 cents is shown as 12.5 of 50 dollars.
            accounts["ada@example.com"] = ClaudeStandIn.Account(
                mapOf("five_hour" to Meter(100.0, resetAt = now + 3 * hour), "seven_day_opus" to Meter(100.0, 50.0, now + 100 * hour)),
                extraCents = Meter(5000.0, 1250.0),
            )
        }
        // The 12 used counts in each rate window but not in extra usage.
        stand.use("ada@example.com", 12.0)
        val windows = runBlocking { ClaudeService.fetch(token("ada@example.com")) }.snapshot.windows
        // The session is 12 of 100; the weekly Opus window is 50 already used plus 12, or 62;
        // extra usage is 25% with no reset.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.claude_current_session), 12.0, now + 3 * hour),
                UsageWindow(label(R.string.claude_week_opus), 62.0, now + 100 * hour),
                UsageWindow(label(R.string.extra_usage), 25.0, null, Value.Money(BigDecimal.valueOf(12.5), "USD"), Value.Money(BigDecimal.valueOf(50.0), "USD")),
            ),
            windows,
        )
    }

    @Test
    fun kimiNamesItsRateWindowByItsLength() {
        KimiStandIn(server, signIn).apply {
            // The first meter resets in 90 hours and the second in one.
            accounts["kim@example.com"] = KimiStandIn.Account(Meter(100.0, 26.0, now + 90 * hour), Meter(40.0, 10.0, now + hour))
        }
        val windows = runBlocking { KimiService.fetch(token("kim@example.com")) }.snapshot.windows
        // 26 of 100 and 10 of 40 give 26% and 25%; the second window's label carries its length of
        // 5 hours.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.window_weekly), 26.0, now + 90 * hour, Value.Count(26.0), Value.Count(100.0)),
                UsageWindow(label(R.string.kimi_window_hours, 5L), 25.0, now + hour, Value.Count(10.0), Value.Count(40.0)),
            ),
            windows,
        )
    }

    @Test
    fun grokReadsThePeriodsCreditUse() {
        val stand = GrokStandIn(server, signIn).apply { accounts["g@example.com"] = GrokStandIn.Account(Meter(100.0, resetAt = now + 30 * hour)) }
        stand.use("g@example.com", 23.0)
        // 23 of 100 in one weekly window.
        val windows = runBlocking { GrokService.fetch(token("g@example.com")) }.snapshot.windows
        assertEquals(listOf(UsageWindow(label(R.string.window_weekly), 23.0, now + 30 * hour)), windows)
    }

    @Test
    fun antigravityTitlesEachModelWithItsWindow() {
        AntigravityStandIn(server, signIn).apply {
            // Each model's meter counts in fractions of 1: 0.25 is 25% used, and 1.0 is all of it.
            accounts["an@example.com"] = AntigravityStandIn.Account(
                linkedMapOf("Gemini 3 Pro" to Meter(1.0, 0.25, now + 3 * hour), "Claude Sonnet 4.5" to Meter(1.0, 1.0, now + 72 * hour)),
            )
        }
        // Sorting by use keeps the check independent of the order in which the service returns the
        // models.
        val windows = runBlocking { AntigravityService.fetch(token("an@example.com")) }.snapshot.windows.sortedBy { it.usedPercent }
        // Each title joins the model name with a window label: 5-hour for the model resetting in 3
        // hours, weekly for the one resetting in 72.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.antigravity_window_title, "Gemini 3 Pro", label(R.string.window_5_hour)), 25.0, now + 3 * hour),
                UsageWindow(label(R.string.antigravity_window_title, "Claude Sonnet 4.5", label(R.string.window_weekly)), 100.0, now + 72 * hour),
            ),
            windows,
        )
    }

    @Test
    fun museCodeReadsTheSubscriptionWindowsAndAccount() {
        val stand = MuseCodeStandIn(server, signIn).apply {
            accounts["mu@example.com"] = MuseCodeStandIn.Account(Meter(100.0, resetAt = now + 2 * hour), Meter(100.0, 10.0, now + 80 * hour))
        }
        // The 7.5 counts in both windows.
        stand.use("mu@example.com", 7.5)
        val snapshot = runBlocking { MuseCodeService.fetch(token("mu@example.com")) }.snapshot
        // The 5-hour window is 7.5 of 100; the weekly one is 10 already used plus 7.5, or 17.5.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.musecode_window_hours, 5L), 7.5, now + 2 * hour),
                UsageWindow(label(R.string.window_weekly), 17.5, now + 80 * hour),
            ),
            snapshot.windows,
        )
        // The account's email is given as a detail, next to the plan name.
        assertEquals(listOf(UsageFigure(label(R.string.musecode_email), Value.Text(Label.Text("mu@example.com")))), snapshot.details)
        assertEquals("Muse Code Everyday Usage", snapshot.plan)
    }

    @Test
    fun workBuddyReadsCreditsAndReserved() {
        val stand = WorkBuddyStandIn(server, signIn).apply {
            accounts["wb@example.com"] = WorkBuddyStandIn.Account(Meter(1000.0, resetAt = now + 200 * hour), reserved = 40.0)
        }
        // 250 of 1000 credits is 25%, resetting in 200 hours; the reserved 40 is a separate
        // figure.
        stand.use("wb@example.com", 250.0)
        val snapshot = runBlocking { WorkBuddyService.fetch(token("wb@example.com")) }.snapshot
        assertEquals(
            listOf(UsageWindow(label(R.string.credits), 25.0, now + 200 * hour, Value.Count(250.0), Value.Count(1000.0))),
            snapshot.windows,
        )
        assertEquals(listOf(UsageFigure(label(R.string.workbuddy_reserved), Value.Count(40.0))), snapshot.figures)
        // A token that the sign-in side never issued is Unauthorized.
        assertFails(ProviderError.Unauthorized) { WorkBuddyService.fetch(Credentials("at-unknown")) }
    }
}
