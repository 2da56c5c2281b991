/*
 * Checks how ClineService builds a snapshot from limits and credits. Limits become dollar windows
 * under the ClinePass plan, and the user's or the organization's credits become a figure. A
 * failing limits endpoint still leaves the credits, and refused keys map to ProviderError.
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
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.ClineStandIn
import org.galvivio.nowdex.stubs.Meter
import org.junit.Assert.assertEquals
import org.junit.Test

class ClineServiceTest : StandInTest() {
    private val cline = ClineStandIn(server)
    /**
     * A fixed reset instant; the weekly limit resets 1000 ms later, so the two windows stay apart.
     */
    private val reset = 1_900_000_000_000L

    @Test
    fun readsClinePassLimitsAndTheUsersCredits() {
        cline.accounts["cl-key"] = ClineStandIn.Account("u1", 12.0, limits = mutableMapOf("5h" to Meter(5.0, resetAt = reset), "weekly" to Meter(20.0, resetAt = reset + 1000)))
        // The 1 dollar spent counts against both limits and against the 12 dollar credit balance.
        cline.spend("cl-key", 1.0)

        val snapshot = run { ClineService.fetch(Credentials("cl-key")) }.snapshot

        // The 5-hour window is 1 of 5 dollars, or 20%; the weekly one is 1 of 20, or 5%; credits
        // are 12 − 1 = 11.
        assertEquals(
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.window_5_hour), 20.0, reset, usd(1.0), usd(5.0)),
                    UsageWindow(label(R.string.window_weekly), 5.0, reset + 1000, usd(1.0), usd(20.0)),
                ),
                figures = listOf(UsageFigure(Label.Text("Credits"), usd(11.0))),
                plan = "ClinePass",
            ),
            snapshot,
        )
    }

    @Test
    fun failingLimitsStillGiveTheOrganizationsCredits() {
        cline.accounts["cl-org"] = ClineStandIn.Account("u2", 0.0, ClineStandIn.Organization("org-1", "Acme", 50.0))
        // Only the limits endpoint fails. The user has no credits of its own, so the
        // organization's 50 are shown, its name becomes a detail, and no windows or plan appear.
        cline.limitsDown = true

        val snapshot = run { ClineService.fetch(Credentials("cl-org")) }.snapshot

        assertEquals(
            UsageSnapshot(
                figures = listOf(UsageFigure(Label.Text("Credits"), usd(50.0))),
                details = listOf(UsageFigure(label(R.string.organization), Value.Text(Label.Text("Acme")))),
            ),
            snapshot,
        )
    }

    @Test
    fun bothEndpointsRefusingIsUnauthorized() {
        assertFails(ProviderError.InvalidKey) { ClineService.fetch(Credentials("")) }
        // An empty key is turned down before any request is made.
        assertEquals(0, server.calls.size)
        // An unknown key is refused by both endpoints, which gives Unauthorized.
        assertFails(ProviderError.Unauthorized) { ClineService.fetch(Credentials("cl-unknown")) }
    }
}
