/*
 * Checks DroidService in two modes. With plan limits, it reads them as percentage windows and
 * takes the plan name from the profile. Without limits, it falls back to standard and premium
 * token usage, filtered by the user id the profile gives. Refused keys are covered too.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.DroidStandIn
import org.galvivio.nowdex.stubs.Meter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DroidServiceTest : StandInTest() {
    private val droid = DroidStandIn(server)
    private val reset = 1_900_000_000_000L

    @Test
    fun readsThePlansLimitsWithTheProfilesPlanName() {
        // The limits are keyed core_5h and core_weekly; the plan name Pro comes from the profile.
        droid.accounts["fk-limits"] = DroidStandIn.Account(
            "u-1", "Pro", mutableMapOf("core_5h" to Meter(100.0, resetAt = reset), "core_weekly" to Meter(1000.0, resetAt = reset + 1000)),
        )
        // The 25 tokens count against both limits.
        droid.useTokens("fk-limits", 25.0)

        val snapshot = run { DroidService.fetch(Credentials("fk-limits")) }.snapshot

        // The 5-hour window is 25 of 100, or 25%; the weekly one is 25 of 1000, or 2.5%.
        assertEquals(
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.droid_core_5_hour), 25.0, reset),
                    UsageWindow(label(R.string.droid_core_weekly), 2.5, reset + 1000),
                ),
                plan = "Pro",
            ),
            snapshot,
        )
    }

    @Test
    fun withoutLimitsFallsBackToTokenUsageForTheProfilesUser() {
        // The user id holds a space, which must reach the server intact as the userId query value.
        droid.accounts["fk-tokens"] = DroidStandIn.Account("u 2", standard = Meter(1_000_000.0, resetAt = reset), premium = Meter(200_000.0, resetAt = reset))
        droid.useTokens("fk-tokens", 250_000.0)
        // The premium flag puts these tokens on the premium meter only.
        droid.useTokens("fk-tokens", 50_000.0, premium = true)

        val snapshot = run { DroidService.fetch(Credentials("fk-tokens")) }.snapshot

        // Standard is 250,000 of 1,000,000, or 25%; premium is 50,000 of 200,000, or 25%.
        assertEquals(
            listOf(
                UsageWindow(label(R.string.droid_standard), 25.0, reset, Value.Count(250_000.0, true), Value.Count(1_000_000.0, true)),
                UsageWindow(label(R.string.droid_premium), 25.0, reset, Value.Count(50_000.0, true), Value.Count(200_000.0, true)),
            ),
            snapshot.windows,
        )
        // The last usage call carried the profile's user id.
        assertEquals("u 2", server.calls.last { it.path.endsWith("/usage") }.query["userId"])

        // The profile is optional: without it the usage is read for the whole organization.
        droid.profileDown = true
        run { DroidService.fetch(Credentials("fk-tokens")) }
        // With the profile down, the usage call carries no userId.
        assertNull(server.calls.last { it.path.endsWith("/usage") }.query["userId"])
    }

    @Test
    fun refusedKeys() {
        assertFails(ProviderError.InvalidKey) { DroidService.fetch(Credentials("")) }
        assertFails(ProviderError.Unauthorized) { DroidService.fetch(Credentials("fk-unknown")) }
    }
}
