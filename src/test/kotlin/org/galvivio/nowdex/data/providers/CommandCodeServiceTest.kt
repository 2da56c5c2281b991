/*
 * Checks CommandCodeService combining credits, limits and a subscription into one snapshot.
 * Monthly credits and the 5-hour and weekly limits become dollar windows, purchased credits become
 * a figure, and the subscription name gives the plan. The plan is remembered when a later
 * subscription lookup fails. Unknown and canceled plans, an account whose plan was never read, and
 * refused keys are covered too.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.CommandCodeStandIn
import org.galvivio.nowdex.stubs.Meter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CommandCodeServiceTest : StandInTest() {
    private val commandCode = CommandCodeStandIn(server)
    private val reset = 1_900_000_000_000L
    /**
     * Ten days after the current time, rounded down to a whole second.
     */
    private val periodEnd = (System.currentTimeMillis() / 1000 + 10 * 86_400) * 1000

    @Test
    fun readsCreditsWithThePlanAndRemembersThePlanWhenItsLookupFails() {
        commandCode.accounts["cc-key"] = CommandCodeStandIn.Account(
            monthly = 10.0, purchased = 2.0, fiveHour = Meter(3.0, resetAt = reset), weekly = Meter(6.0, resetAt = reset + 1000),
            subscription = CommandCodeStandIn.Subscription("Individual-Go", periodEnd = periodEnd),
        )
        // The 1.5 spent counts against the monthly credits and both limits.
        commandCode.spend("cc-key", 1.5)
        // The monthly window is 1.5 of 10, or 15%, ending at periodEnd; the 5-hour one is 1.5 of
        // 3, or 50%; the weekly one is 1.5 of 6, or 25%.
        val windows = listOf(
            UsageWindow(label(R.string.monthly_credits), 15.0, periodEnd, usd(1.5), usd(10.0)),
            UsageWindow(label(R.string.window_5_hour), 50.0, reset, usd(1.5), usd(3.0)),
            UsageWindow(label(R.string.window_weekly), 25.0, reset + 1000, usd(1.5), usd(6.0)),
        )

        val first = run { CommandCodeService.fetch(Credentials("cc-key")) }.snapshot
        assertEquals(windows, first.windows)
        // Credits add what is left of the monthly 10 to the 2 purchased: 8.5 + 2 = 10.5.
        assertEquals(UsageFigure(label(R.string.credits), usd(10.5)), first.headline)
        assertEquals(listOf(UsageFigure(label(R.string.purchased_credits), usd(2.0))), first.figures)
        // Individual-Go is shown as Go.
        assertEquals("Go", first.plan)

        // With the lookup failing, a second fetch on the same key still shows Go and the same
        // windows.
        commandCode.subscriptionsDown = true
        val remembered = run { CommandCodeService.fetch(Credentials("cc-key")) }.snapshot
        assertEquals(windows, remembered.windows)
        assertEquals("Go", remembered.plan)
    }

    @Test
    fun planOutcomes() {
        commandCode.accounts["cc-odd"] = CommandCodeStandIn.Account(5.0, subscription = CommandCodeStandIn.Subscription("team-enterprise"))
        // A plan name the service does not know fails the whole fetch with UnknownPlan.
        assertFails(ProviderError.UnknownPlan("team-enterprise")) { CommandCodeService.fetch(Credentials("cc-odd")) }
        // Once the subscription is canceled, the same name no longer fails, and there is no plan
        // and no figures.
        commandCode.accounts.getValue("cc-odd").subscription?.status = "canceled"
        val canceled = run { CommandCodeService.fetch(Credentials("cc-odd")) }.snapshot
        assertNull(canceled.plan)
        assertEquals(emptyList<UsageFigure>(), canceled.figures)

        commandCode.accounts["cc-new"] = CommandCodeStandIn.Account(4.0)
        // This key's plan was never read, so there is nothing to remember; its 4 credits are
        // labelled monthly credits remaining, with no plan.
        commandCode.subscriptionsDown = true
        val unknown = run { CommandCodeService.fetch(Credentials("cc-new")) }.snapshot
        assertEquals(listOf(UsageFigure(label(R.string.monthly_credits_remaining), usd(4.0))), unknown.figures)
        assertNull(unknown.plan)
    }

    @Test
    fun refusedKeys() {
        // A key containing a space is turned down as InvalidKey.
        assertFails(ProviderError.InvalidKey) { CommandCodeService.fetch(Credentials("with space")) }
        assertFails(ProviderError.Unauthorized) { CommandCodeService.fetch(Credentials("cc-unknown")) }
    }
}
