/*
 * Base for the service tests. Each test instance starts its own UsageServer. The @Before and
 * @After pair points Http at that server and clears the setting afterwards. run and assertFails
 * let tests call suspend service methods from plain JUnit methods.
 */
package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.runBlocking
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.stubs.UsageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before

/** Runs a service against the stand-in usage server, to which Http sends every request. */
abstract class StandInTest {
    /**
     * The server starts when the instance is built, so subclasses can wire fakes to it in their
     * field initialisers.
     */
    protected val server = UsageServer().start()

    @Before
    fun redirect() {
        System.setProperty(Http.REDIRECT, server.url)
    }

    @After
    fun stop() {
        System.clearProperty(Http.REDIRECT)
        server.close()
    }

    /**
     * Blocks the test thread until the suspend block returns its value.
     */
    protected fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    /**
     * A block that succeeds reaches fail. Its AssertionError is not a ProviderError and passes
     * straight through the catch.
     */
    protected fun assertFails(expected: ProviderError, block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("expected $expected")
        } catch (error: ProviderError) {
            assertEquals(expected, error)
        }
    }
}
