/*
 * Checks OllamaService against OllamaStandIn accounts of both shapes. A credit plan comes out as
 * one monthly window plus a purchased-credits figure. A legacy plan comes out as its session and
 * weekly meters, each with its own reset time. The tests also check that a malformed key fails
 * locally as InvalidKey and that an unknown key fails as Unauthorized.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.OllamaStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class OllamaServiceTest : StandInTest() {
    private val ollama = OllamaStandIn(server)
    /**
     * A fixed reset instant, in epoch milliseconds, keeps the expected reset times exact.
     */
    private val until = 1_900_000_000_000L

    @Test
    fun creditPlanGivesTheMonthlyAllowanceAndPurchasedCredits() {
        // The billing period is the 30 days ending at until. Spending 5 of the 20 included gives
        // 25%. The 3 purchased credits stay a separate figure and are not added to the limit.
        ollama.accounts["ol-key"] = OllamaStandIn.Account(allowance = 20.0, included = 20.0, periodFrom = until - 30 * 86_400_000L, periodUntil = until, purchased = 3.0)
        ollama.spend("ol-key", 5.0)

        val snapshot = run { OllamaService.fetch(Credentials("ol-key")) }.snapshot

        assertEquals(listOf(UsageWindow(label(R.string.window_monthly), 25.0, until, usd(5.0), usd(20.0))), snapshot.windows)
        assertEquals(listOf(UsageFigure(label(R.string.purchased_credits), usd(3.0))), snapshot.figures)
    }

    @Test
    fun legacyPlanGivesSessionAndWeeklyAndARefusedKeyFails() {
        // The meters hold 40 and 10 used out of 100. They are expected as 40% for the 5-hour
        // window and 10% for the weekly window, each with its own reset.
        ollama.accounts["ol-old"] = OllamaStandIn.Account(session = Meter(100.0, 40.0, until), weekly = Meter(100.0, 10.0, until + 1000))

        val snapshot = run { OllamaService.fetch(Credentials("ol-old")) }.snapshot

        assertEquals(
            listOf(UsageWindow(label(R.string.window_5_hour), 40.0, until), UsageWindow(label(R.string.window_weekly), 10.0, until + 1000)),
            snapshot.windows,
        )
        // A key containing a space is refused as InvalidKey. An unknown but well-formed key gets
        // as far as the server and comes back Unauthorized.
        assertFails(ProviderError.InvalidKey) { OllamaService.fetch(Credentials("two words")) }
        assertFails(ProviderError.Unauthorized) { OllamaService.fetch(Credentials("ol-unknown")) }
    }
}
