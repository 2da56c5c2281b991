/*
 * Checks GatewayUrls.normalize, which turns a typed gateway address into a base URL or null, and
 * isValidUserId.
 */
package org.galvivio.nowdex.data.providers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayUrlsTest {
    @Test
    fun normalizeAcceptsHttpsAndLoopbackAndStripsApiSuffixes() {
        // With no scheme, https is used, and a trailing /v1 and slash are dropped.
        assertEquals("https://api.example.com", GatewayUrls.normalize("api.example.com/v1/"))
        // Whitespace is trimmed, the host is lowercased and a trailing console/token path is
        // removed, while a real base path stays.
        assertEquals("https://api.example.com/base", GatewayUrls.normalize(" https://API.example.com/base/console/token/ "))
        // Plain http is kept for loopback hosts.
        assertEquals("http://127.0.0.1:8080", GatewayUrls.normalize("http://127.0.0.1:8080/api"))
        assertEquals("http://localhost", GatewayUrls.normalize("http://localhost/"))
    }

    @Test
    fun normalizeRefusesPlainHttpCredentialsQueryAndEmpty() {
        // Plain http to any other host, user info, a query, a fragment, blank input and other
        // schemes each give null.
        assertNull(GatewayUrls.normalize("http://api.example.com"))
        assertNull(GatewayUrls.normalize("https://user:pw@api.example.com"))
        assertNull(GatewayUrls.normalize("https://api.example.com/?a=1"))
        assertNull(GatewayUrls.normalize("https://api.example.com/#x"))
        assertNull(GatewayUrls.normalize("   "))
        assertNull(GatewayUrls.normalize("ftp://api.example.com"))
    }

    @Test
    fun userIdIsOneToEighteenDigitsAndNotZero() {
        // Surrounding spaces are ignored, while zero, 19 digits or a non-digit fail.
        assertTrue(GatewayUrls.isValidUserId(" 42 "))
        assertFalse(GatewayUrls.isValidUserId("0"))
        assertFalse(GatewayUrls.isValidUserId("1234567890123456789"))
        assertFalse(GatewayUrls.isValidUserId("12a"))
    }
}
