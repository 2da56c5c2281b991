/*
 * Checks AICodeMirrorService against NewApiSite on its host. It reads a user's balance and
 * spending as yuan amounts, and maps an empty key, an unknown key and a blocked page to their
 * ProviderError values.
 */
package org.galvivio.nowdex.data.providers

import java.math.BigDecimal
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.NewApiSite
import org.junit.Assert.assertEquals
import org.junit.Test

class AICodeMirrorServiceTest : StandInTest() {
    private val site = NewApiSite(server, "www.aicodemirror.ai")

    @Test
    fun readsTheBalanceInYuan() {
        // The service is called with the user's key; the token's grant and its spending are set up
        // on that same user.
        val user = site.user("acm-key", id = 7, quota = 6_000_000.0)
        site.token("acm-spend", granted = 10_000_000.0, user = user)
        site.useTokens("acm-spend", 1_000_000.0)

        val snapshot = run { AICodeMirrorService.fetch(Credentials("acm-key")) }.snapshot

        // The headline is the balance and the first figure is the amount used, both as CNY money
        // values.
        assertEquals(UsageFigure(label(R.string.balance), Value.Money(BigDecimal.valueOf(10.0), "CNY")), snapshot.headline)
        assertEquals(UsageFigure(label(R.string.used), Value.Money(BigDecimal.valueOf(2.0), "CNY")), snapshot.figures.first())
    }

    @Test
    fun mapsARefusedKeyAndABlockPage() {
        // An empty key is InvalidKey, while an unknown key gets Unauthorized from the site.
        assertFails(ProviderError.InvalidKey) { AICodeMirrorService.fetch(Credentials("")) }
        assertFails(ProviderError.Unauthorized) { AICodeMirrorService.fetch(Credentials("acm-unknown")) }
        // With the site blocking, even an unknown key gives BlockedBySite, so the block page is
        // recognised before the key is judged.
        site.blocked = true
        assertFails(ProviderError.BlockedBySite) { AICodeMirrorService.fetch(Credentials("acm-unknown")) }
    }
}
