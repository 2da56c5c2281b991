package org.galvivio.nowdex.data

import android.content.Intent
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** The Pro status read from the stored licence token. */
data class ProStatus(val isPro: Boolean, val email: String? = null, val licenseKey: String? = null)

enum class LicenseError { InvalidKey, Unexpected, Revoked, NotFound, Network, NotConfigured, NothingToRestore, Unavailable }

class LicenseException(val error: LicenseError) : Exception(error.name)

/** A licence key that arrived through a link, waiting to be activated. */
object LicenseLinks {
    /**
     * Holds the latest link key; a second link replaces one that was not yet taken.
     */
    val key = MutableStateFlow<String?>(null)

    /** Takes the key of a licence link (`…?key=NWDX-…`) that opened the app. */
    fun receive(intent: Intent?) {
        // A link without a key parameter leaves the held key unchanged.
        intent?.data?.getQueryParameter("key")?.let { key.value = it }
    }
}

/**
 * The licence service's address, its key format and its signed token.
 *
 * A token is `base64url(payload JSON).base64url(signature)`, signed by the service with ECDSA
 * P-256 over the payload's text. [SERVICE_KEY] is the service's public key (X.509, base64); this
 * source holds none, so no token verifies and nothing reads as Pro through a licence.
 */
object License {
    const val SERVICE_URL = "https://api.example"
    const val SERVICE_KEY = ""

    /** Refreshed once less than this is left before the token expires (seconds). */
    private const val REFRESH_WINDOW = 7 * 24 * 60 * 60L

    /**
     * NWDX followed by four groups of five uppercase letters or digits, each after a hyphen.
     */
    private val KEY_FORMAT = Regex("NWDX(-[A-Z0-9]{5}){4}")

    class Token(val device: String, val keyThumbprint: String?, val expiresAt: Long)

    /** The key in its canonical form (`NWDX-XXXXX-XXXXX-XXXXX-XXXXX`), or null when it has another shape. */
    fun normalizeKey(key: String): String? =
        key.trim().uppercase().replace(Regex("\\s"), "").takeIf { KEY_FORMAT.matches(it) }

    /** The token's claims once its signature verifies against [SERVICE_KEY]; null otherwise. */
    fun parse(token: String): Token? = runCatching {
        if (SERVICE_KEY.isEmpty()) return null
        // Exactly one dot; any other shape is not a token.
        val (payload, signature) = token.split('.').takeIf { it.size == 2 } ?: return null
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(SERVICE_KEY, Base64.DEFAULT)))
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            // The signature covers the payload's base64url text as received, not the decoded JSON.
            update(payload.toByteArray())
            verify(Base64.decode(signature, Base64.URL_SAFE))
        }
        if (!verified) return null
        val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE)))
        // keyThumbprint is optional, empty or missing reads as null; a missing device or expiresAt
        // makes runCatching return null.
        Token(json.getString("device"), json.optString("keyThumbprint").ifEmpty { null }, json.getLong("expiresAt"))
    }.getOrNull()

    /**
     * expiresAt is in epoch seconds; e.g. five days left is under the seven-day window, so it
     * needs refresh.
     */
    fun needsRefresh(token: Token): Boolean = token.expiresAt - System.currentTimeMillis() / 1000 < REFRESH_WINDOW
}
