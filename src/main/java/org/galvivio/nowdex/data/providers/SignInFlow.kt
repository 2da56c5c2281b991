package org.galvivio.nowdex.data.providers

import androidx.annotation.StringRes
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.RenewedThenFailed
import org.galvivio.nowdex.data.SignIn
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text

/**
 * A browser sign-in: OAuth 2 authorization code with PKCE. The user opens [authorizeUrl], approves,
 * and the page shows a one-time code (`code#state`) that [complete] trades at the token endpoint.
 * The redirect URI is the authorization server's own code page, so the code is shown, not sent.
 * A sign-in with a device URL is the device grant instead ([approve]).
 */
class SignInFlow(val provider: Provider) {
    /**
     * Only providers with a sign-in can start this flow; any other provider fails here with
     * IllegalStateException.
     */
    private val signIn = checkNotNull(provider.signIn)
    /**
     * 16 random bytes encode to 22 URL-safe characters; the 32-byte verifier gives 43, the
     * shortest verifier PKCE accepts.
     */
    private val state = randomToken(16)
    private val verifier = randomToken(32)
    private val redirectUri = redirectUri(signIn)

    /**
     * The challenge is the unpadded base64url SHA-256 of the verifier. complete sends the verifier
     * itself, so both must come from this same instance.
     */
    val authorizeUrl: String = signIn.authorizeUrl + "?" + form(
        "response_type" to "code",
        "client_id" to signIn.clientId,
        "redirect_uri" to redirectUri,
        "scope" to signIn.scope,
        "state" to state,
        "code_challenge" to Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())),
        "code_challenge_method" to "S256",
    )

    /** Trades the pasted code for tokens, then reads the account once. A refused code is [ProviderError.LoginRejected]. */
    suspend fun complete(code: String): Fetched {
        // Splitting never yields an empty list, so pasted[0] always exists. A code without '#'
        // skips the state check below.
        val pasted = code.trim().split('#')
        // A code shown for another sign-in (its state after the '#') is not this one's.
        if (pasted.size > 1 && pasted[1] != state) throw ProviderError.LoginRejected
        val reply = tokenRequest(
            signIn,
            "grant_type" to "authorization_code",
            "code" to pasted[0],
            "redirect_uri" to redirectUri,
            "code_verifier" to verifier,
            "state" to state,
        )
        // 400 and 401 mean the code itself was refused; any other failure becomes a server error
        // carrying its status.
        if (reply.status == 400 || reply.status == 401) throw ProviderError.LoginRejected
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        return connect(reply.body)
    }

    /**
     * The device authorization grant (RFC 8628) of a sign-in with a [SignIn.deviceUrl]: hands the page and the
     * user code to [show], then polls the token endpoint at the interval the server gives until the user approves.
     * A denied request is [ProviderError.LoginRejected]; an expired one, [ProviderError.LoginTimedOut].
     */
    suspend fun approve(show: (url: String, userCode: String) -> Unit): Fetched {
        // The device request carries no fields of its own, only the client_id that tokenRequest
        // adds to every request.
        val reply = tokenRequest(signIn, url = checkNotNull(signIn.deviceUrl))
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
        val grant = jsonObject(reply.body) ?: throw ProviderError.InvalidResponse
        val device = grant.text("device_code") ?: throw ProviderError.InvalidResponse
        // Prefers the page with the code already filled in, then the plain page, then the
        // authorize URL.
        val page = grant.text("verification_uri_complete") ?: grant.text("verification_uri") ?: signIn.authorizeUrl
        show(page, grant.text("user_code") ?: throw ProviderError.InvalidResponse)
        // In seconds, and 5 when the server gives none. Each slow_down adds 5 for every later
        // poll.
        var interval = grant.number("interval")?.toLong() ?: 5
        while (true) {
            // delay suspends cancellably, so cancelling the caller ends the polling here.
            delay(interval * 1000)
            val token = tokenRequest(signIn, "grant_type" to "urn:ietf:params:oauth:grant-type:device_code", "device_code" to device)
            if (token.isSuccess) return connect(token.body)
            // A failed reply without a readable error field falls to the else branch and ends the
            // polling.
            when (jsonObject(token.body)?.text("error")) {
                "authorization_pending" -> Unit
                "slow_down" -> interval += 5
                "access_denied" -> throw ProviderError.LoginRejected
                "expired_token" -> throw ProviderError.LoginTimedOut
                else -> throw ProviderError.Server(token.status)
            }
        }
    }

    /**
     * Starts from empty credentials holding only the provider's default region; the token reply
     * fills in the key and state.
     */
    private suspend fun connect(tokenReply: String) = provider.service.connect(tokens(tokenReply, Credentials(region = provider.defaultRegion)))
}

/**
 * Keys in Credentials.state. Renaming one drops what earlier sign-ins stored under it.
 */
private const val REFRESH = "signin.refresh"
private const val EXPIRES_AT = "signin.expiresAt"
private const val EMAIL = "signin.email"

/**
 * Reads a signed-in account with [read], renewing its token first when it has expired, or once
 * when the service refuses it. A read that fails after a renewal still hands back the renewed
 * credentials ([RenewedThenFailed]).
 */
internal suspend fun Provider.withSignIn(credentials: Credentials, read: suspend (Credentials) -> Fetched): Fetched {
    // A missing or unparsable expiry counts as not expired, so the read is tried first.
    val expired = credentials.state[EXPIRES_AT]?.toLongOrNull()?.let { it <= System.currentTimeMillis() } == true
    if (!expired) {
        try {
            return read(credentials)
        } catch (error: ProviderError) {
            // Only an Unauthorized with a stored refresh token falls through to renewal; every
            // other error leaves as it came.
            if (error != ProviderError.Unauthorized || credentials.state[REFRESH] == null) throw error
        }
    }
    val signIn = signIn ?: throw ProviderError.Unauthorized
    val refresh = credentials.state[REFRESH] ?: throw ProviderError.Unauthorized
    val reply = tokenRequest(signIn, "grant_type" to "refresh_token", "refresh_token" to refresh)
    // A refused refresh token means the user must sign in again, so it is reported as
    // Unauthorized.
    if (reply.status == 400 || reply.status == 401) throw ProviderError.Unauthorized
    if (!reply.isSuccess) throw ProviderError.Server(reply.status)
    // Merged onto the old credentials, so a reply without a new refresh token keeps the old one.
    val renewed = tokens(reply.body, credentials)
    return try {
        read(renewed)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // The caller gets the renewed credentials even though the read failed, so the new tokens
        // aren't lost with the error.
        throw RenewedThenFailed(error, renewed)
    }
}

/** The signed-in account's e-mail address, as a detail titled [title]. */
internal fun Credentials.signInEmail(@StringRes title: Int): List<UsageFigure> =
    listOfNotNull(state[EMAIL]?.let { UsageFigure(label(title), Value.Text(Label.Text(it))) })

/**
 * client_id always goes last. url defaults to the token endpoint and is only overridden for the
 * device request.
 */
private suspend fun tokenRequest(signIn: SignIn, vararg fields: Pair<String, String>, url: String = signIn.tokenUrl) = Http.request(
    url,
    mapOf("Content-Type" to "application/x-www-form-urlencoded", "Accept" to "application/json", "User-Agent" to "Nowdex"),
    "POST",
    form(*fields, "client_id" to signIn.clientId),
)

/** The token reply as credentials: the access token is the key; the refresh token, expiry and e-mail are kept in state. */
private fun tokens(body: String, previous: Credentials): Credentials {
    val reply = jsonObject(body) ?: throw ProviderError.InvalidResponse
    val access = reply.text("access_token") ?: throw ProviderError.InvalidResponse
    // In a Map plus, later pairs win: values from this reply replace stored ones, and fields
    // absent from it keep theirs.
    val state = previous.state + listOfNotNull(
        reply.text("refresh_token")?.let { REFRESH to it },
        reply.number("expires_in")?.let { EXPIRES_AT to (System.currentTimeMillis() + it.toLong() * 1000).toString() },
        (reply.obj("account")?.text("email_address") ?: reply.text("email"))?.let { EMAIL to it },
    )
    return previous.copy(key = access, state = state)
}

/**
 * Keeps only the scheme and authority of the token URL, dropping its path and query, then appends
 * the fixed callback path.
 */
private fun redirectUri(signIn: SignIn): String =
    URI(signIn.tokenUrl).let { "${it.scheme}://${it.authority}/oauth/code/callback" }

/**
 * URLEncoder writes form encoding: spaces in a scope become '+', and '&' or '=' inside a value are
 * escaped.
 */
private fun form(vararg fields: Pair<String, String>): String =
    fields.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

private fun randomToken(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })
