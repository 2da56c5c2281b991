/*
 * Checks OpenCodeGoService against OpenCodeGoStandIn accounts. The test seeds three named usage
 * windows and spends against them. It then expects percentages in a fixed order: weekly first,
 * then the rolling window labelled 5-hour, then monthly. It also checks that an unsubscribed
 * account, an unknown key and an empty key each fail differently.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.OpenCodeGoStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenCodeGoServiceTest : StandInTest() {
    private val go = OpenCodeGoStandIn(server)
    private val reset = 1_900_000_000_000L

    @Test
    fun readsTheWindowsWeeklyFirst() {
        // The windows are given in the order rolling, weekly, monthly. The expected order differs,
        // so the service sets the order itself.
        go.accounts["go-key"] = OpenCodeGoStandIn.Account(
            windows = mutableMapOf("rolling" to Meter(12.0, resetAt = reset), "weekly" to Meter(30.0, resetAt = reset + 1000), "monthly" to Meter(60.0, resetAt = reset + 2000)),
        )
        // The spend of 3 counts against every window: 3/12 = 25% rolling and 3/60 = 5% monthly.
        // The extra 3 added to weekly makes it 6/30 = 20%, so weekly differs from the other two.
        go.spend("go-key", 3.0)
        go.accounts.getValue("go-key").windows.getValue("weekly").used += 3.0

        val snapshot = run { OpenCodeGoService.fetch(Credentials("go-key")) }.snapshot

        assertEquals(
            listOf(
                UsageWindow(label(R.string.window_weekly), 20.0, reset + 1000),
                UsageWindow(label(R.string.window_5_hour), 25.0, reset),
                UsageWindow(label(R.string.window_monthly), 5.0, reset + 2000),
            ),
            snapshot.windows,
        )
    }

    @Test
    fun tellsAMissingSubscriptionFromARefusedKey() {
        // A known account with no subscription must come back as SubscriptionRequired, not
        // Unauthorized.
        go.accounts["go-lapsed"] = OpenCodeGoStandIn.Account(subscribed = false)
        assertFails(ProviderError.SubscriptionRequired) { OpenCodeGoService.fetch(Credentials("go-lapsed")) }
        assertFails(ProviderError.Unauthorized) { OpenCodeGoService.fetch(Credentials("go-unknown")) }
        // An empty key is refused as InvalidKey.
        assertFails(ProviderError.InvalidKey) { OpenCodeGoService.fetch(Credentials("")) }
    }
}
