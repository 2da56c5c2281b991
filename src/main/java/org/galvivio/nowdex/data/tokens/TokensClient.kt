package org.galvivio.nowdex.data.tokens

import org.galvivio.nowdex.data.Http
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.bearer

/** Reads profiles from tokens.ci. A private profile needs its owner's read token. */
object TokensClient {
    const val SITE = "https://tokens.ci"

    fun profileUrl(username: String): String = "$SITE/u/$username"

    suspend fun profile(username: String, readToken: String?): TokensProfile {
        // With a read token, the headers are only what bearer builds. Without one, Accept and
        // User-Agent are sent.
        val headers = readToken?.let(::bearer) ?: mapOf("Accept" to "application/json", "User-Agent" to "Nowdex")
        val reply = try {
            Http.request("$SITE/api/users/$username", headers)
        } catch (e: ProviderError) {
            throw TokensException(TokensError.Unavailable)
        }
        // 401: the profile is private and no valid token came with the request; 403: the token
        // is valid but reads another profile, so either the username or the token is wrong.
        val error = when (reply.status) {
            // Only 200 returns; every other status ends in a TokensException.
            200 -> return TokensPayload.decode(reply.body)
            401 -> if (readToken != null) TokensError.ReadToken else TokensError.NotFoundPrivate
            403 -> if (readToken != null) TokensError.Ambiguous else TokensError.NotFoundPrivate
            404 -> TokensError.NotFound
            else -> TokensError.Unavailable
        }
        throw TokensException(error)
    }
}
