/*
 * Checks CursorService reading plan usage. The included and on-demand meters become dollar
 * windows, and the Auto window and the Bugbot quota are shown as percentages or counts. Refused
 * keys are covered too.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.CursorStandIn
import org.galvivio.nowdex.stubs.Meter
import org.junit.Assert.assertEquals
import org.junit.Test

class CursorServiceTest : StandInTest() {
    private val cursor = CursorStandIn(server)
    private val cycleEnd = 1_900_000_000_000L

    @Test
    fun readsPlanUsageWithTheBotQuota() {
        // The included and on-demand meters count cents: 2000 is shown as 20 dollars.
        cursor.accounts["cur-key"] = CursorStandIn.Account(
            included = Meter(2000.0, resetAt = cycleEnd), onDemand = Meter(1000.0), bot = Meter(10.0, 2.0, cycleEnd + 1000),
        )
        // The 2500 spent fills the 2000 included and puts the other 500 on demand.
        cursor.spend("cur-key", 2500.0)

        val snapshot = run { CursorService.fetch(Credentials("cur-key")) }.snapshot

        // Included is 2000 of 2000, or 100%. On-demand is 500 of 1000, or 50%, and takes the cycle
        // end as it has no reset of its own. Bugbot is 2 of 10, or 20%.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.included_usage), 100.0, cycleEnd, usd(20.0), usd(20.0)),
                UsageWindow(Label.Text("Auto"), 100.0, cycleEnd),
                UsageWindow(label(R.string.on_demand_usage), 50.0, cycleEnd, usd(5.0), usd(10.0)),
                UsageWindow(Label.Text("Bugbot"), 20.0, cycleEnd + 1000, Value.Count(2.0), Value.Count(10.0)),
            ),
            snapshot.windows,
        )
    }

    @Test
    fun refusedKeys() {
        assertFails(ProviderError.InvalidKey) { CursorService.fetch(Credentials("")) }
        assertFails(ProviderError.Unauthorized) { CursorService.fetch(Credentials("cur-unknown")) }
    }
}
