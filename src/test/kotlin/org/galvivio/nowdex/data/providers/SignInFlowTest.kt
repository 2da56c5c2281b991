/*
 * Runs Claude's OAuth sign-in end to end against a SignInStandIn registered at the URLs
 * Provider.Claude.signIn declares. A ClaudeStandIn serves usage for the signed-in user.
 * SignInFlow's authorizeUrl is opened to get the code the page shows, and complete trades that
 * code for credentials and a first snapshot. Later ClaudeService.fetch calls use those credentials
 * and renew an expired token. Each flow's code works once and only for that flow.
 */
package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.runBlocking
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageWindow
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.stubs.ClaudeStandIn
import org.galvivio.nowdex.stubs.Meter
import org.galvivio.nowdex.stubs.SignInStandIn
import org.galvivio.nowdex.stubs.UsageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Claude's sign-in against the sign-in stand-in, at the URLs of Provider.Claude.signIn. */
class SignInFlowTest {
    private val server = UsageServer().start()
    /**
     * Provider.Claude.signIn must be non-null here. Its authorize and token URLs are where the
     * sign-in handlers are mounted.
     */
    private val signIn = Provider.Claude.signIn!!.let { SignInStandIn().register(server, it.authorizeUrl, it.tokenUrl) }
    private val claude = ClaudeStandIn(server, signIn)
    /**
     * The current time is cut to whole seconds and then moved one hour ahead. The expected reset
     * time is therefore a round value in the future.
     */
    private val resetsAt = System.currentTimeMillis() / 1000 * 1000 + 3_600_000

    @Before
    fun start() {
        // Http sends every request to the local server from here on, until stop clears the
        // property.
        System.setProperty(Http.REDIRECT, server.url)
        signIn.user = "ada@example.com"
        // 30 used of 100 on the five_hour meter is expected below as a 30% current-session window.
        claude.accounts["ada@example.com"] = ClaudeStandIn.Account(mapOf("five_hour" to Meter(100.0, 30.0, resetsAt)))
    }

    @After
    fun stop() {
        System.clearProperty(Http.REDIRECT)
        server.close()
    }

    @Test
    fun aPastedCodeConnectsTheAccount() {
        val flow = SignInFlow(Provider.Claude)
        // open returns the code the sign-in page shows for this flow's authorize URL. complete
        // exchanges it, as a pasted code would be.
        val fetched = runBlocking { flow.complete(signIn.open(server, flow.authorizeUrl)) }

        assertEquals(listOf(UsageWindow(label(R.string.claude_current_session), 30.0, resetsAt)), fetched.snapshot.windows)
        assertEquals(listOf(UsageFigure(label(R.string.claude_email), Value.Text(Label.Text("ada@example.com")))), fetched.snapshot.details)
        // The stored key is an access token that the server can map back to the signed-in user.
        assertEquals("ada@example.com", signIn.userOf(fetched.credentials.key))
    }

    @Test
    fun aCodeUsedTwiceOrFromAnotherSignInIsRejected() {
        val flow = SignInFlow(Provider.Claude)
        val code = signIn.open(server, flow.authorizeUrl)
        runBlocking { flow.complete(code) }
        // The same code a second time must be refused as LoginRejected.
        assertRejected { flow.complete(code) }
        // A code the page showed for another flow carries that flow's state.
        assertRejected { flow.complete(signIn.open(server, SignInFlow(Provider.Claude).authorizeUrl)) }
    }

    @Test
    fun anExpiredTokenIsRenewedAndTheRenewedOneKept() {
        val flow = SignInFlow(Provider.Claude)
        val first = runBlocking { flow.complete(signIn.open(server, flow.authorizeUrl)) }.credentials
        // After expiry, fetch has to renew the token and hand back new credentials rather than
        // fail.
        signIn.expire("ada@example.com")

        val renewed = runBlocking { ClaudeService.fetch(first) }.credentials

        assertNotEquals(first.key, renewed.key)
        assertEquals("ada@example.com", signIn.userOf(renewed.key))
        // The refresh token was used up by the renewal, so the old credentials cannot renew again.
        try {
            runBlocking { ClaudeService.fetch(first) }
            fail("expected Unauthorized")
        } catch (error: ProviderError) {
            assertEquals(ProviderError.Unauthorized, error)
        }
    }

    /**
     * fail throws an AssertionError, which is not a ProviderError. So a block that succeeds is
     * reported rather than swallowed by the catch.
     */
    private fun assertRejected(block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("expected LoginRejected")
        } catch (error: ProviderError) {
            assertEquals(ProviderError.LoginRejected, error)
        }
    }
}
