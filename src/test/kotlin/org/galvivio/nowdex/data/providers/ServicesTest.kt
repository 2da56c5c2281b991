/*
 * Checks the Provider-to-service mapping. Every provider that supports access tokens must use a
 * NewAPISiteService. URLs for the key and token pages are built from fixed or user-given base
 * URLs.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicesTest {
    @Test
    fun eachProviderHasItsServiceAndAccessTokenProvidersAreNewApiSites() {
        assertSame(ClineService, Provider.Cline.service)
        assertSame(CommandCodeService, Provider.CommandCode.service)
        Provider.entries.filter { it.supportsAccessToken }.forEach { assertTrue(it.name, it.service is NewAPISiteService) }
        assertEquals("https://www.packyapi.com/console/personal", (Provider.PackyAPI.service as NewAPISiteService).accessTokenUrl(Credentials()))
        assertEquals("https://gw.example/console/token", Provider.NewAPI.service.keyUrl(Credentials(baseUrl = "gw.example/api")))
    }
}
