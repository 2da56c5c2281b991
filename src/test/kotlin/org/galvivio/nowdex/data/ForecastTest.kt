/*
 * Checks UsageWindow.forecast and how ProviderError maps to FailureKind. The forecast projects a
 * window's use at its reset from the share of the period already gone. Each window is built from a
 * label that fixes the period length, a used percent and a reset instant, and the clock is passed
 * in as now. The error checks also cover which errors are reportable.
 */
package org.galvivio.nowdex.data

import org.galvivio.nowdex.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ForecastTest {
    /**
     * A fixed millisecond instant serves as the clock, so results do not depend on when the test
     * runs; hour is one hour in milliseconds.
     */
    private val now = 1_700_000_000_000L
    private val hour = 3_600_000L

    @Test
    fun projectsAWindowPartWayThroughItsPeriod() {
        // Two hours into a 5-hour window at 50%: 25%/h, so 125% at the reset and empty in 2 h.
        val forecast = UsageWindow(label(R.string.window_5_hour), 50.0, now + 3 * hour).forecast(now)!!
        // startedAt is the reset less the 5-hour period: now + 3 h − 5 h = now − 2 h.
        assertEquals(now - 2 * hour, forecast.startedAt)
        assertEquals(125.0, forecast.projectedPercent, 1e-9)
        assertEquals(now + 2 * hour, forecast.runsOutAt)
        // elapsedFraction is the 2 h gone out of the 5 h period.
        assertEquals(0.4, forecast.elapsedFraction, 1e-9)
        // Here the projection passes 100% and the run-out instant comes before the reset, which
        // gives RunsOut.
        assertEquals(ForecastTone.RunsOut, forecast.tone)

        // At 20% the same elapsed share projects 20 / 0.4 = 50% at the reset, so there is no
        // run-out instant and the tone is Fine.
        val fine = UsageWindow(label(R.string.window_5_hour), 20.0, now + 3 * hour).forecast(now)!!
        assertNull(fine.runsOutAt)
        assertEquals(ForecastTone.Fine, fine.tone)

        // A period counted from the label's argument: a 2-hour limit, half gone, 45% used.
        val tight = UsageWindow(label(R.string.codex_hour_limit, 2), 45.0, now + hour).forecast(now)!!
        // The 2-hour period ends 1 h after now, so half of it is gone and 45 / 0.5 = 90; this
        // case, under 100%, is marked Tight.
        assertEquals(90.0, tight.projectedPercent, 1e-9)
        assertEquals(ForecastTone.Tight, tight.tone)
    }

    @Test
    fun noForecastTooEarlyOrWithoutAKnownPeriod() {
        // Ten minutes into five hours is under the 30-minute bar.
        assertNull(UsageWindow(label(R.string.window_5_hour), 5.0, now + 5 * hour - 600_000).forecast(now))
        // A free-text label carries no period length, so nothing can be projected.
        assertNull(UsageWindow(Label.Text("Auto"), 50.0, now + 3 * hour).forecast(now))
        // Without a reset instant the start of the window cannot be found.
        assertNull(UsageWindow(label(R.string.window_5_hour), 50.0, null).forecast(now))
    }

    @Test
    fun providerErrorsMapToFailureKinds() {
        // A rejected key and an HTTP 403 both map to SignIn.
        assertEquals(FailureKind.SignIn, ProviderError.InvalidKey.failureKind)
        assertEquals(FailureKind.SignIn, ProviderError.Server(403).failureKind)
        // 429 maps to RateLimited whether it came as a Server or an Api error.
        assertEquals(FailureKind.RateLimited, ProviderError.Server(429).failureKind)
        assertEquals(FailureKind.RateLimited, ProviderError.Api(429).failureKind)
        // A 5xx keeps its status code inside ServiceDown; a status with no mapping of its own,
        // such as 404, is Unknown.
        assertEquals(FailureKind.ServiceDown(502), ProviderError.Server(502).failureKind)
        assertEquals(FailureKind.Unknown, ProviderError.Server(404).failureKind)
        assertEquals(FailureKind.Offline, ProviderError.Network.failureKind)
        assertEquals(FailureKind.Unreadable, ProviderError.InvalidResponse.failureKind)
        assertEquals(FailureKind.BlockedBySite, ProviderError.BlockedBySite.failureKind)
        // An unrecognised plan name also lands on Unknown.
        assertEquals(FailureKind.Unknown, ProviderError.UnknownPlan("max").failureKind)

        // Key and login rejections are not reportable, while unreadable responses and server
        // errors are.
        assertFalse(ProviderError.InvalidKey.isReportable)
        assertFalse(ProviderError.LoginRejected.isReportable)
        assertTrue(ProviderError.InvalidResponse.isReportable)
        assertTrue(ProviderError.Server(500).isReportable)
    }
}
