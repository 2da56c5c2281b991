/*
 * Runs UsageRepository against a local HttpServer that serves the balance endpoint, with
 * Http.REDIRECT pointing requests at it. Each test saves an account, refreshes it and checks both
 * the repository's accounts state and what AccountStore has persisted. The cases are the snapshot
 * and exchange after a success, the failure record across repeated failures, sign-in and offline
 * failures, and renames and hidden windows, including edits made while a refresh waits on the
 * server. forgetRepository is called before and after every test, so UsageRepository.get hands out
 * a new repository each time.
 */
package org.galvivio.nowdex.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import org.galvivio.nowdex.forgetRepository
import org.galvivio.nowdex.settle
import org.galvivio.nowdex.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Refreshes go through [Http]'s redirect setting to a local server standing in for ollama.com. */
@RunWith(RobolectricTestRunner::class)
class UsageRepositoryTest {
    /**
     * Robolectric's application context, shared by the repository and by the AccountStore and
     * SecretStore that the tests read back.
     */
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    // The server's state: what it answers is computed from these and the request.
    @Volatile private var failWith: Int? = null
    /**
     * The remaining percent put in each reply; 75 remaining shows as 25 used.
     */
    @Volatile private var remainingPercent = 75.0
    /**
     * Set on every request, so a test can see which host the client meant to reach.
     */
    @Volatile private var lastOriginalHost: String? = null
    /**
     * A latch at zero lets the handler answer at once; a test swaps in a count of one to hold the
     * reply until it counts down.
     */
    @Volatile private var answer = CountDownLatch(0)

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which server.address reports when the redirect
        // is set.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/balance") { exchange ->
            lastOriginalHost = exchange.requestHeaders.getFirst("X-Original-Host")
            // Waits at most ten seconds, so a latch that is never counted down still ends in a
            // reply.
            answer.await(10, TimeUnit.SECONDS)
            val status = when {
                // Any Authorization other than the bearer form of KEY gets 401 before failWith is
                // looked at.
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $KEY" -> 401
                else -> failWith ?: 200
            }
            // Only a 200 carries the JSON shape included.session.remaining_percent; every other
            // status gets a plain text body, which the repository keeps as responseText.
            val body = if (status == 200) {
                JSONObject().put("included", JSONObject().put("session", JSONObject().put("remaining_percent", remainingPercent)))
                    .toString()
            } else {
                "status $status"
            }
            val bytes = body.toByteArray()
            // The length is sent first, so the whole body is built as bytes before it is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after start so the chosen port is known; every Http request made in the test then
        // goes to this server.
        System.setProperty(Http.REDIRECT, "http://127.0.0.1:${server.address.port}")
        forgetRepository()
    }

    @After
    fun stop() {
        server.stop(0)
        // Clearing the property stops later tests from being sent to a stopped server.
        System.clearProperty(Http.REDIRECT)
        forgetRepository()
    }

    @Test
    fun refreshStoresTheUsageAndItsExchange() {
        val repository = UsageRepository.get(context)
        // save returns the stored account, whose id all later calls use.
        val account = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials(KEY)), null)

        // refresh returns a Job, and settle lets it finish before the state is read.
        repository.refresh(account.id).settle()

        val state = repository.accounts.value.single()
        val window = state.snapshot!!.windows.single()
        assertEquals(Label.Res(R.string.window_5_hour, emptyList()), window.label)
        // The server's 75 remaining_percent becomes 25 used.
        assertEquals(25.0, window.usedPercent, 1e-9)
        assertNull(state.failure)
        assertFalse(state.isRefreshing)
        val exchange = state.latestExchanges.single()
        // The recorded exchange names the service's own host, not the loopback address that the
        // redirect used.
        assertEquals(listOf("GET", "ollama.com", "/api/balance", 200), listOf(exchange.method, exchange.host, exchange.path, exchange.status))
        // The redirect passes the intended host along in the X-Original-Host header.
        assertEquals("ollama.com", lastOriginalHost)

        // A new repository starts from the cached snapshot.
        forgetRepository()
        val reloaded = UsageRepository.get(context).accounts.value.single()
        // The snapshot and lastUpdated carry into the reloaded repository unchanged.
        assertEquals(state.snapshot, reloaded.snapshot)
        assertEquals(state.lastUpdated, reloaded.lastUpdated)
    }

    @Test
    fun failuresCountAttemptsAndKeepTheExchange() {
        val repository = UsageRepository.get(context)
        val account = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials(KEY)), null)
        // Every later request gets 503 until failWith is cleared.
        failWith = 503

        repository.refresh(account.id).settle()
        val first = repository.accounts.value.single().failure!!
        assertEquals(FailureKind.ServiceDown(503), first.kind)
        // The first failure starts the count at one and keeps the server's status and body.
        assertEquals(1, first.attempts)
        assertEquals(503, first.lastExchange?.status)
        assertEquals("status 503", first.responseText)

        repository.refresh(account.id).settle()
        val second = repository.accounts.value.single().failure!!
        assertEquals(2, second.attempts)
        // A repeated failure only raises attempts; its reference and first failure time carry over
        // from the first one.
        assertEquals(first.reference, second.reference)
        assertEquals(first.firstFailedAt, second.firstFailedAt)

        failWith = null
        repository.refresh(account.id).settle()
        // One successful refresh clears the failure.
        assertNull(repository.accounts.value.single().failure)
    }

    @Test
    fun rejectedKeyAndNoServerAreTold() {
        val repository = UsageRepository.get(context)
        val rejected = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials("other")), null)
        // The key "other" does not match KEY, so the server answers 401, which maps to SignIn.
        repository.refresh(rejected.id).settle()
        assertEquals(FailureKind.SignIn, repository.accounts.value.single().failure?.kind)

        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(Http.REDIRECT, "http://127.0.0.1:$closedPort")
        repository.refresh(rejected.id).settle()
        val failure = repository.accounts.value.single().failure!!
        assertEquals(FailureKind.Offline, failure.kind)
        // With no response there is no status, only the transport error that the exchange keeps.
        assertNull(failure.lastExchange?.status)
        assertNotNull(failure.lastExchange?.transportError)
    }

    @Test
    fun renameAndShowHideAreStored() {
        val repository = UsageRepository.get(context)
        val id = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials(KEY)), null).id
        // Reads what is persisted, apart from the repository's in-memory state.
        fun stored() = AccountStore(SecretStore(context)).load().single()

        // The name is trimmed before it is stored and shown.
        repository.rename(id, "  Work  ")
        assertEquals("Work", stored().customName)
        assertEquals("Work", repository.accounts.value.single().account.title)
        // The service's own name stores no custom name.
        repository.rename(id, "Ollama")
        assertNull(stored().customName)

        // Hidden windows are kept as a set of ids; showing one again removes it, leaving an empty
        // set both in memory and in storage.
        repository.setWindowShown(id, "window_weekly", false)
        assertEquals(setOf("window_weekly"), stored().hiddenWindows)
        repository.setWindowShown(id, "window_weekly", true)
        assertEquals(emptySet<String>(), repository.accounts.value.single().account.hiddenWindows)
        assertEquals(emptySet<String>(), stored().hiddenWindows)
    }

    @Test
    fun aRenameOrHiddenWindowDuringARefreshIsKept() {
        val repository = UsageRepository.get(context)
        val id = repository.save(Provider.Ollama, Fetched(UsageSnapshot(), Credentials(KEY)), null).id
        // Holds the server's reply, so the refresh below is still waiting when the edits arrive.
        answer = CountDownLatch(1)
        val refresh = repository.refresh(id)
        // These edits land while the refresh is in flight, and they must outlast its result.
        repository.rename(id, "Work")
        repository.setWindowShown(id, "window_weekly", false)
        answer.countDown()
        refresh.settle()

        val account = repository.accounts.value.single().account
        assertEquals("Work", account.customName)
        assertEquals(setOf("window_weekly"), account.hiddenWindows)
        // After the refresh, the in-memory account and the stored one must agree.
        assertEquals(account, AccountStore(SecretStore(context)).load().single())
    }

    private companion object {
        const val KEY = "ol-test-key"
    }
}
