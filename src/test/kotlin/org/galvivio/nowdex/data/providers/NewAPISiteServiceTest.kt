/*
 * Checks NewAPISiteService against a NewApiSite served by the shared UsageServer. The site is
 * seeded with tokens and users first, and the service is then run through connect or fetch. The
 * tests check three things: how quota units become money, how the base URL is normalised, and how
 * the site name is kept in the credentials. They also check that bad input is refused before any
 * request is sent, and that each way the site can answer badly maps to its own ProviderError.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd
import org.galvivio.nowdex.stubs.NewApiSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NewAPISiteServiceTest : StandInTest() {
    private val site = NewApiSite(server)
    private val service = NewAPISiteService()

    @Test
    fun connectProbesTheSiteAndReadsTheKeysQuota() {
        // Granting 1,000,000 and using 250,000 comes out below as $2.00 and $0.50. That is 500,000
        // quota units per dollar, so the key is at 25% with $1.50 left as the headline.
        site.token("sk-good", granted = 1_000_000.0)
        site.useTokens("sk-good", 250_000.0)

        // The "/v1/" suffix is given on purpose. The first assertion expects connect to store the
        // bare server URL.
        val fetched = run { service.connect(Credentials("sk-good", baseUrl = server.url + "/v1/")) }

        assertEquals(server.url, fetched.credentials.baseUrl)
        assertEquals("Demo Gateway", fetched.siteName)
        // The site name read during connect travels in credentials.state and must restore to the
        // same GatewaySite.
        assertEquals(GatewaySite("Demo Gateway"), GatewaySite.restore(fetched.credentials.state))
        val snapshot = fetched.snapshot
        assertEquals(listOf(UsageWindow(label(R.string.this_key), 25.0, null, usd(0.5), usd(2.0))), snapshot.windows)
        assertEquals(UsageFigure(label(R.string.this_key), usd(1.5)), snapshot.headline)
    }

    @Test
    fun accessTokenReadsTheUsersBalanceAndAFixedBaseShowsItsCurrency() {
        // At 500,000 units per dollar, the expected $8.00 balance is the user's 5,000,000 less the
        // 1,000,000 spent through the key. The key's own 10,000,000 grant does not appear.
        val user = site.user("personal-token", id = 42, quota = 5_000_000.0)
        site.token("sk-spent", granted = 10_000_000.0, user = user)
        site.useTokens("sk-spent", 1_000_000.0)

        // An access token with a userId reads the user's account. The headline becomes Balance,
        // and the figures give amount used and request count instead of a key window.
        val self = run { service.fetch(Credentials("personal-token", baseUrl = server.url, userId = "42")) }.snapshot
        assertEquals(UsageFigure(label(R.string.balance), usd(8.0)), self.headline)
        assertEquals(
            listOf(UsageFigure(label(R.string.used), usd(2.0)), UsageFigure(label(R.string.requests), Value.Count(1.0))),
            self.figures,
        )

        // This site reports amounts in CNY at a rate of 7. The 1,000,000-unit grant, worth $2.00,
        // is therefore expected as a limit of 14 CNY.
        NewApiSite(server, "www.packyapi.com").apply { displayType = "CNY"; exchangeRate = 7.0 }.token("sk-packy", 1_000_000.0)
        // The service is built with a fixed gateway URL, so the credentials carry no baseUrl at
        // all.
        val packy = run { NewAPISiteService(GatewayUrls.PACKY_API).fetch(Credentials("sk-packy")) }.snapshot
        assertEquals(Value.Money(BigDecimal.valueOf(14.0), "CNY"), packy.windows.single().limit)
    }

    @Test
    fun refusesBadInputAndMapsTheSitesFailures() {
        // A key with a space, a URL that is not the server, and a userId of "0" are each refused.
        // The empty call log afterwards shows none of them reached the network.
        assertFails(ProviderError.InvalidKey) { service.connect(Credentials("bad key", baseUrl = server.url)) }
        assertFails(ProviderError.InvalidBaseUrl) { service.connect(Credentials("sk-good", baseUrl = "http://example.com")) }
        assertFails(ProviderError.InvalidUserId) { service.connect(Credentials("tok", baseUrl = server.url, userId = "0")) }
        assertTrue(server.calls.isEmpty())

        // An unknown key on the real site is Unauthorized. The same key under a path the site does
        // not serve is NotNewApi. Once the site blocks, the answer becomes BlockedBySite.
        assertFails(ProviderError.Unauthorized) { service.connect(Credentials("sk-unknown", baseUrl = server.url)) }
        assertFails(ProviderError.NotNewApi) { service.connect(Credentials("sk-unknown", baseUrl = server.url + "/other")) }
        site.blocked = true
        assertFails(ProviderError.BlockedBySite) { service.connect(Credentials("sk-unknown", baseUrl = server.url)) }
    }
}
