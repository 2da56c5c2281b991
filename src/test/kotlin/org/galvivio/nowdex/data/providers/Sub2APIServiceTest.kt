/*
 * Checks Sub2APIService against a Sub2ApiSite. connect reads the site name into credentials.state,
 * then the balance and usage windows. A subscription key gives daily and weekly windows and a plan
 * name instead of a balance. Refusals, wrong paths and block pages each map to their own
 * ProviderError.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.Sub2ApiSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Sub2APIServiceTest : StandInTest() {
    private val site = Sub2ApiSite(server)
    private val reset = 1_900_000_000_000L

    @Test
    fun connectReadsTheSiteNameThenBalanceAndWindows() {
        // The 7d window is inserted before 5h. The 5-hour window is still expected first, so the
        // order comes from the service and not from the map.
        site.key("s2-key", Sub2ApiSite.Key(balance = 20.0, windows = mutableMapOf("7d" to Meter(40.0, resetAt = reset + 1000), "5h" to Meter(10.0, resetAt = reset))))
        // Spending 5 gives 5/10 = 50% of the 5-hour limit and 5/40 = 12.5% of the weekly limit. It
        // leaves a balance of 20 - 5 = 15.
        site.spend("s2-key", 5.0)

        val fetched = run { Sub2APIService.connect(Credentials("s2-key", baseUrl = server.url)) }

        assertEquals("Demo Relay", fetched.siteName)
        // The state map holds exactly the site name, under the key "sub2api.siteName".
        assertEquals(mapOf("sub2api.siteName" to "Demo Relay"), fetched.credentials.state)
        val snapshot = fetched.snapshot
        assertEquals(
            listOf(
                UsageWindow(label(R.string.window_5_hour), 50.0, reset, usd(5.0), usd(10.0)),
                UsageWindow(label(R.string.window_weekly), 12.5, reset + 1000, usd(5.0), usd(40.0)),
            ),
            snapshot.windows,
        )
        assertEquals(UsageFigure(label(R.string.balance), usd(15.0)), snapshot.headline)
        assertEquals(listOf(UsageFigure(label(R.string.used), usd(5.0)), UsageFigure(label(R.string.requests), Value.Count(1.0))), snapshot.figures)
    }

    @Test
    fun aSubscriptionGivesItsPeriodWindowsAndPlan() {
        val start = 1_800_000_000_000L
        // With a subscription, 2.5 spent gives 25% of the 10 daily limit and 5% of the 50 weekly
        // limit.
        site.key("s2-sub", Sub2ApiSite.Key(subscription = Sub2ApiSite.Subscription("Pro Monthly", daily = 10.0, weekly = 50.0, weeklyWindowStart = start)))
        site.spend("s2-sub", 2.5)

        val snapshot = run { Sub2APIService.fetch(Credentials("s2-sub", baseUrl = server.url)) }.snapshot

        // The daily window has no reset time. The weekly window resets seven days after
        // weeklyWindowStart.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.window_daily), 25.0, null, usd(2.5), usd(10.0)),
                UsageWindow(label(R.string.window_weekly), 5.0, start + 7 * 86_400_000L, usd(2.5), usd(50.0)),
            ),
            snapshot.windows,
        )
        assertEquals("Pro Monthly", snapshot.plan)
        // A subscription key has no balance, so no headline is expected.
        assertNull(snapshot.headline)
    }

    @Test
    fun mapsRefusedKeysOtherSitesAndBlockPages() {
        // An empty key fails before any request. The other three cases follow the same mapping as
        // for NewAPI sites: unknown key, wrong path, then a blocked site.
        assertFails(ProviderError.InvalidKey) { Sub2APIService.fetch(Credentials("", baseUrl = server.url)) }
        assertFails(ProviderError.Unauthorized) { Sub2APIService.fetch(Credentials("s2-unknown", baseUrl = server.url)) }
        assertFails(ProviderError.NotSub2Api) { Sub2APIService.fetch(Credentials("s2-unknown", baseUrl = server.url + "/other")) }
        site.blocked = true
        assertFails(ProviderError.BlockedBySite) { Sub2APIService.fetch(Credentials("s2-unknown", baseUrl = server.url)) }
    }
}
