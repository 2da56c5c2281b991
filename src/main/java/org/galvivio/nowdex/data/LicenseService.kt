/*
 * Keeps a signed Pro licence token in private shared preferences and publishes whether it is
 * currently valid as a StateFlow. At construction the stored token, email and key are turned into
 * a status. Activation and refresh post device-signed requests to the licence service, and store
 * saves a returned token only if it validates for this device. refreshIfNeeded clears stored data
 * when the token no longer parses, names another device, or the service reports it revoked or not
 * found. Every POST goes through send, which maps transport failures and server error codes to
 * LicenseException.
 */
package org.galvivio.nowdex.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/** Talks to the licence service and persists the signed Pro token while activated. */
class LicenseService(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val device = DeviceIdentity(context.applicationContext)
    private val _status = MutableStateFlow(ProStatus(isPro = false))
    val status: StateFlow<ProStatus> = _status.asStateFlow()

    init {
        // Seeding the status synchronously lets collectors see a stored activation before any
        // network call; an expired or foreign token gives isPro false here but is not removed.
        _status.value = statusFor(prefs.getString(KEY_TOKEN, null), prefs.getString(KEY_EMAIL, null), prefs.getString(KEY_LICENSE_KEY, null))
    }

    /**
     * Any failure, whether a non-success reply, bad JSON or a missing field, yields null rather
     * than an exception.
     */
    suspend fun price(): Pair<String, String>? = try {
        val reply = Http.request("${License.SERVICE_URL}/android/pro", JSON_HEADERS)
        if (!reply.isSuccess) null else JSONObject(reply.body).let { it.getString("price") to it.getString("currency") }
    } catch (_: Exception) { null }

    suspend fun checkout(language: String, darkMode: Boolean): String =
        post("/android/checkout", JSONObject().put("language", language).put("darkMode", darkMode)).getString("checkoutUrl")

    suspend fun activateKey(key: String) {
        // A key that normalizeKey rejects fails locally, before any request is sent.
        val normalized = License.normalizeKey(key) ?: throw LicenseException(LicenseError.InvalidKey)
        // A 202 reply makes activate return null, which is reported as Unexpected.
        val response = activate(JSONObject().put("key", normalized)) ?: throw LicenseException(LicenseError.Unexpected)
        store(response)
    }

    suspend fun sendKey(email: String, language: String) {
        post("/android/send-key", JSONObject().put("email", email.trim()).put("language", language))
    }

    suspend fun refreshIfNeeded() {
        val token = prefs.getString(KEY_TOKEN, null) ?: return
        val parsed = License.parse(token)
        // A token issued to another device id is wiped rather than refreshed.
        if (parsed == null || parsed.device != device.id) {
            clear()
            return
        }
        if (!License.needsRefresh(parsed)) return
        // The timestamp is in seconds and is signed together with the token under this device's
        // key.
        val timestamp = System.currentTimeMillis() / 1000
        try {
            val credential = JSONObject()
                .put("token", token)
                .put("timestamp", timestamp)
                .put("signature", device.sign("nowdex-refresh\n$token\n$timestamp"))
            store(post("/android/refresh", credential))
        } catch (error: LicenseException) {
            // Other errors, such as Network, leave the current token in place.
            if (error.error == LicenseError.Revoked || error.error == LicenseError.NotFound) clear()
        }
    }

    private suspend fun activate(credential: JSONObject): JSONObject? {
        val timestamp = System.currentTimeMillis() / 1000
        // The caller's credential is mutated in place, gaining device details, a timestamp and a
        // signature over the device id and timestamp.
        credential.put("device", JSONObject()
            .put("id", device.id)
            .put("publicKey", device.publicKey)
            .put("model", device.model))
            .put("timestamp", timestamp)
            .put("signature", device.sign("nowdex-activate\n${device.id}\n$timestamp"))
        val (status, body) = send("/android/activate", credential)
        return if (status == 202) null else body
    }

    private fun store(json: JSONObject) {
        val token = json.getString("token")
        val email = json.optString("email").ifEmpty { null }
        val licenseKey = json.optString("key").ifEmpty { null }
        val status = statusFor(token, email, licenseKey)
        // Checking before writing means an unusable token never replaces a stored one.
        if (!status.isPro) throw LicenseException(LicenseError.Unexpected)
        // apply writes asynchronously, so the flow is updated from memory right after rather than
        // from disk.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_EMAIL, email).putString(KEY_LICENSE_KEY, licenseKey).apply()
        _status.value = status
    }

    private fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_EMAIL).remove(KEY_LICENSE_KEY).apply()
        _status.value = ProStatus(isPro = false)
    }

    private fun statusFor(token: String?, email: String?, licenseKey: String?): ProStatus {
        val parsed = token?.let(License::parse) ?: return ProStatus(isPro = false)
        // The expiry check is strict: with expiresAt 1000 and a current time of 1000 seconds the
        // token is not current.
        val current = parsed.device == device.id &&
            parsed.keyThumbprint == device.keyThumbprint &&
            parsed.expiresAt > System.currentTimeMillis() / 1000
        return if (current) ProStatus(isPro = true, email = email, licenseKey = licenseKey) else ProStatus(isPro = false)
    }

    private suspend fun post(path: String, body: JSONObject): JSONObject = send(path, body).second

    private suspend fun send(path: String, body: JSONObject): Pair<Int, JSONObject> {
        // Content-Type is added only for POSTs; price sends JSON_HEADERS alone.
        val headers = JSON_HEADERS + ("Content-Type" to "application/json")
        val reply = try {
            Http.request("${License.SERVICE_URL}$path", headers, "POST", body.toString())
        } catch (error: ProviderError) {
            throw LicenseException(LicenseError.Network)
        }
        val json = try {
            JSONObject(reply.body)
        } catch (_: JSONException) {
            // For a body that is not JSON, a status of 500 or more maps to Network, anything lower
            // to Unexpected.
            throw LicenseException(if (reply.status >= 500) LicenseError.Network else LicenseError.Unexpected)
        }
        if (reply.isSuccess) return reply.status to json
        // Example: error "rate_limited" becomes Network; an unknown code with status 503 becomes
        // Network, while with 400 it becomes Unexpected.
        val error = when (json.optString("error")) {
            "not_configured" -> LicenseError.NotConfigured
            "invalid_key" -> LicenseError.InvalidKey
            "payment_provider" -> LicenseError.NotConfigured
            "not_found" -> LicenseError.NotFound
            "deactivated" -> LicenseError.NotFound
            "revoked" -> LicenseError.Revoked
            "rate_limited" -> LicenseError.Network
            else -> if (reply.status >= 500) LicenseError.Network else LicenseError.Unexpected
        }
        throw LicenseException(error)
    }

    companion object {
        const val PREFS = "license"
        private const val KEY_TOKEN = "token"
        private const val KEY_EMAIL = "email"
        private const val KEY_LICENSE_KEY = "license_key"
        private val JSON_HEADERS = mapOf("Accept" to "application/json", "User-Agent" to "Nowdex")
    }
}
