/*
 * Derives a per-install license ID and holds an EC P-256 signing key in the Android Keystore under
 * ALIAS. `publicKey` and `sign` both create the key on first use, so either may be called first.
 * `keyThumbprint` returns null until one of them has run.
 */
package org.galvivio.nowdex.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/** Stable app-private license identity plus an Android Keystore P-256 signing key. */
class DeviceIdentity(private val context: Context) {
    /**
     * Computed once per instance. It stays stable across launches because ANDROID_ID, or the
     * fallback saved in prefs, stays the same.
     */
    val id: String by lazy {
        // The random UUID is saved only when ANDROID_ID is null and no fallback is stored yet, so
        // later reads return that same value.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: prefs().getString(KEY_FALLBACK_ID, null)
            ?: UUID.randomUUID().toString().also { prefs().edit().putString(KEY_FALLBACK_ID, it).apply() }
        // Hashing means the raw ANDROID_ID is never exposed. The 32-byte digest encodes to 43
        // URL-safe characters with no padding.
        MessageDigest.getInstance("SHA-256")
            .digest("nowdex-android:$androidId".toByteArray())
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
    }

    val model: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".take(80)

    val publicKey: String
        get() {
            // `createKey` returns the new public key's bytes, so the first call both generates and
            // encodes the key.
            val encoded = keyStore().getCertificate(ALIAS)?.publicKey?.encoded ?: createKey()
            return Base64.encodeToString(encoded, Base64.NO_WRAP)
        }

    /**
     * Never creates the key.
     */
    val keyThumbprint: String?
        get() = keyStore().getCertificate(ALIAS)?.publicKey?.encoded
            ?.let { MessageDigest.getInstance("SHA-256").digest(it) }
            ?.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

    fun sign(message: String): String {
        // `createKey` only gives back public bytes, so the new private key is read back from the
        // store.
        val key = (keyStore().getKey(ALIAS, null) as? PrivateKey) ?: createKey().let {
            keyStore().getKey(ALIAS, null) as PrivateKey
        }
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message.toByteArray())
        }
        // Standard Base64 with padding, unlike the URL-safe encoding `id` uses.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    private fun createKey(): ByteArray {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build())
        return generator.generateKeyPair().public.encoded
    }

    /**
     * `load(null)` must run before an AndroidKeyStore instance can be queried.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    private companion object {
        const val ALIAS = "nowdex_license"
        const val KEY_FALLBACK_ID = "fallback_device_id"
    }
}
