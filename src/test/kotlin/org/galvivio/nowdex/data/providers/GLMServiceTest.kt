/*
 * Checks GLMService reading coding plan limits and the account balance, with the region choosing
 * both the host and the currency. Token limits go down with the tokens used, while a time limit
 * keeps its own count. A missing balance and a refused key are covered too.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.GlmStandIn
import org.galvivio.nowdex.stubs.Meter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GLMServiceTest : StandInTest() {
    private val glm = GlmStandIn(server)
    private val reset = 1_900_000_000_000L

    @Test
    fun readsTheCodingPlanWindowsAndTheBalanceOfTheRegion() {
        // Each limit gives a type, two numbers that set the window length, and a meter; the three
        // below come out as the 5-hour, weekly and monthly windows expected further down.
        glm.accounts["glm-key"] = GlmStandIn.Account(
            "pro",
            listOf(
                GlmStandIn.Limit("TOKENS_LIMIT", 3, 5, Meter(1000.0, resetAt = reset)),
                GlmStandIn.Limit("TOKENS_LIMIT", 6, 1, Meter(5000.0, resetAt = reset + 1000)),
                GlmStandIn.Limit("TIME_LIMIT", 5, 1, Meter(100.0, 5.0, reset + 2000)),
            ),
            balance = 12.5,
        )
        // The 250 tokens reduce both token limits but not the time limit.
        glm.useTokens("glm-key", 250.0)
        // The 5-hour window is 250 of 1000, or 25%; the weekly one is 250 of 5000, or 5%. The
        // monthly one is the time limit's own 5 of 100, or 5%, and is the only window that shows
        // counts.
        val windows = listOf(
            UsageWindow(label(R.string.window_5_hour), 25.0, reset),
            UsageWindow(label(R.string.window_weekly), 5.0, reset + 1000),
            UsageWindow(label(R.string.window_monthly), 5.0, reset + 2000, Value.Count(5.0), Value.Count(100.0)),
        )

        val global = run { GLMService.fetch(Credentials("glm-key", region = "global")) }.snapshot
        // The global region gives the balance in USD, and plan pro is shown as Pro.
        assertEquals(
            UsageSnapshot(windows = windows, headline = UsageFigure(label(R.string.balance), Value.Money(BigDecimal.valueOf(12.5), "USD")), plan = "Pro"),
            global,
        )

        val china = run { GLMService.fetch(Credentials("glm-key", region = "china")) }.snapshot
        // The China region gives the same amount in CNY, fetched from that region's host.
        assertEquals(Value.Money(BigDecimal.valueOf(12.5), "CNY"), china.headline?.value)
        assertEquals("open.bigmodel.cn", server.calls.last().host)
    }

    @Test
    fun aMissingBalanceIsLeftOutAndARefusedKeyFails() {
        glm.accounts["glm-plan"] = GlmStandIn.Account(limits = listOf(GlmStandIn.Limit("TOKENS_LIMIT", 3, 5, Meter(1000.0, resetAt = reset))))
        // An account with no balance leaves the headline null rather than failing; no region is
        // passed here.
        assertNull(run { GLMService.fetch(Credentials("glm-plan")) }.snapshot.headline)
        assertFails(ProviderError.InvalidKey) { GLMService.fetch(Credentials("")) }
        assertFails(ProviderError.Unauthorized) { GLMService.fetch(Credentials("glm-unknown")) }
    }
}
