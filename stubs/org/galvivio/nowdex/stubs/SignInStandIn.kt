// A stand-in for the browser sign-in (OAuth 2 authorization code with PKCE) of the providers that
// connect by signing in, for tests and local runs. Its authorize page hands the user signed in to the
// "browser" ([user]) a one-time code, shown as `code#state` for pasting into the app; its token
// endpoint trades that code, or a refresh token, for an access token. With a device URL it serves the
// device authorization grant too: a user code that stays pending until the user approves or denies it
// on the page, then the token endpoint's tokens. The usage stand-ins ask it whose an access token is ([userOf]).
package org.galvivio.nowdex.stubs

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInStandIn {
    /** Whoever is signed in to the browser; the authorize page asks them to sign in while null. */
    @Volatile var user: String? = null

    /** Lifetime of the access tokens it issues. */
    @Volatile var tokenSeconds = 3600L

    /** Lifetime of a device grant's user code, and the polling interval it asks for. */
    @Volatile var deviceSeconds = 900L
    @Volatile var pollSeconds = 5L

    private class Grant(val client: String, val redirect: String, val challenge: String, val state: String, val user: String)
    private class Token(val user: String, val client: String, var expiresAt: Long)
    private class Device(val client: String, val userCode: String, val expiresAt: Long, @Volatile var user: String? = null, @Volatile var denied: Boolean = false)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()
    private val devices = ConcurrentHashMap<String, Device>()

    /** The user an unexpired access token belongs to, or null. */
    fun userOf(accessToken: String?): String? =
        accessToken?.let { tokens[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.user

    /** Tokens for [user] as the token endpoint would issue them: access token to refresh token. */
    fun issue(user: String, client: String = "test"): Pair<String, String> = newTokens(user, client)

    /** Ends the life of [user]'s access tokens, as time would. */
    fun expire(user: String) = tokens.values.filter { it.user == user }.forEach { it.expiresAt = 0 }

    /**
     * Serves the authorize page and the token endpoint at these two URLs; with [deviceUrl], the device
     * authorization endpoint too, whose user codes are approved or denied by a POST to the authorize page.
     */
    fun register(server: UsageServer, authorizeUrl: String, tokenUrl: String, deviceUrl: String? = null): SignInStandIn {
        val authorize = URI(authorizeUrl)
        server.route(authorize.host, "GET", authorize.path) { authorize(it) }
        val token = URI(tokenUrl)
        server.route(token.host, "POST", token.path) { token(it) }
        deviceUrl?.let(::URI)?.let { device ->
            server.route(device.host, "POST", device.path) { device(it, authorizeUrl) }
            server.route(authorize.host, "POST", authorize.path) { decide(it) }
        }
        return this
    }

    /** Opens [authorizeUrl] as the user's browser would, through [server], and reads the code the page shows. */
    fun open(server: UsageServer, authorizeUrl: String): String {
        val page = browse(server, authorizeUrl)
        return Regex("<code>([^<]*)</code>").find(page)?.groupValues?.get(1) ?: error("no code on the page: $page")
    }

    /** Approves (or denies) on the device grant's page at [verificationUrl], as the user's browser would. */
    fun approve(server: UsageServer, verificationUrl: String, allow: Boolean = true): String =
        browse(server, verificationUrl, "decision=" + if (allow) "allow" else "deny")

    /** The page at [url] through [server]; with a [form], its answer to that form posted with the URL's query. */
    private fun browse(server: UsageServer, url: String, form: String? = null): String {
        val target = URI(url)
        val connection = URL(server.url + target.rawPath + "?" + target.rawQuery).openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Original-Host", target.host)
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write((target.rawQuery + "&" + form).toByteArray()) }
        }
        return (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream).use { it.readBytes().decodeToString() }
    }

    private fun authorize(call: StubCall): StubReply {
        val q = call.query
        val user = user ?: return StubReply(401, "<html><body><p>Sign in to continue.</p></body></html>", "text/html")
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || q["client_id"].isNullOrEmpty()) {
            return StubReply(400, "<html><body><p>Invalid request.</p></body></html>", "text/html")
        }
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(q.getValue("client_id"), q["redirect_uri"].orEmpty(), q["code_challenge"].orEmpty(), q["state"].orEmpty(), user)
        // Unlike an RFC 6749 authorization server, which redirects to redirect_uri with the code
        // and state, this page shows them for pasting, and redirect_uri is only kept so that the
        // token endpoint can match it.
        return StubReply(200, "<html><body><p>Paste this code into the app:</p><code>$code#${q["state"]}</code></body></html>", "text/html")
    }

    /** A device authorization request: a device code for polling and a user code for the page. */
    private fun device(call: StubCall, page: String): StubReply {
        val client = form(call)["client_id"]
        if (client.isNullOrEmpty()) return StubReply.json(mapOf("error" to "invalid_client"), 401)
        val code = UUID.randomUUID().toString()
        val userCode = code.substring(0, 4).uppercase() + "-" + code.substring(4, 8).uppercase()
        devices[code] = Device(client, userCode, System.currentTimeMillis() + deviceSeconds * 1000)
        return StubReply.json(
            mapOf(
                "device_code" to code, "user_code" to userCode, "verification_uri" to page,
                "verification_uri_complete" to "$page?user_code=$userCode", "expires_in" to deviceSeconds, "interval" to pollSeconds,
            ),
        )
    }

    /** The page's form: the signed-in user approves or denies an unexpired user code. */
    private fun decide(call: StubCall): StubReply {
        val user = user ?: return StubReply(401, "<html><body><p>Sign in to continue.</p></body></html>", "text/html")
        val form = form(call)
        val device = devices.values.firstOrNull { it.userCode == form["user_code"] && it.expiresAt > System.currentTimeMillis() }
            ?: return StubReply(404, "<html><body><p>This code is not valid.</p></body></html>", "text/html")
        if (form["decision"] == "allow") device.user = user else device.denied = true
        return StubReply(200, "<html><body><p>You can go back to the app.</p></body></html>", "text/html")
    }

    private fun form(call: StubCall): Map<String, String> = call.body.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun token(call: StubCall): StubReply {
        val form = form(call)
        val refused = StubReply.json(mapOf("error" to "invalid_grant"), 400)
        val user = when (form["grant_type"]) {
            "authorization_code" -> {
                // A code works once, for the client and redirect it was issued to, with the verifier of its challenge.
                val grant = form["code"]?.let { codes.remove(it) } ?: return refused
                val verifier = form["code_verifier"].orEmpty()
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (grant.client != form["client_id"] || grant.redirect != form["redirect_uri"].orEmpty() || grant.challenge != challenge) return refused
                grant.user
            }
            // A refresh token is used up by its use; the reply carries the next one.
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }
                ?.takeIf { it.client == form["client_id"] }?.user ?: return refused
            // A device code is pending until its user code is decided on the page; its tokens are given once.
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = form["device_code"].orEmpty()
                val device = devices[code]?.takeIf { it.client == form["client_id"] } ?: return refused
                val error = when {
                    device.expiresAt <= System.currentTimeMillis() -> "expired_token"
                    device.denied -> "access_denied"
                    else -> "authorization_pending".takeIf { device.user == null }
                }
                if (error != null) return StubReply.json(mapOf("error" to error), 400)
                devices.remove(code)?.user ?: return refused
            }
            else -> return StubReply.json(mapOf("error" to "unsupported_grant_type"), 400)
        }
        val (access, refresh) = newTokens(user, form.getValue("client_id"))
        return StubReply.json(
            mapOf(
                "access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer",
                "expires_in" to tokenSeconds, "account" to mapOf("email_address" to user),
            ),
        )
    }

    private fun newTokens(user: String, client: String): Pair<String, String> {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        tokens[access] = Token(user, client, System.currentTimeMillis() + tokenSeconds * 1000)
        refreshTokens[refresh] = Token(user, client, Long.MAX_VALUE)
        return access to refresh
    }
}
