// A stand-in for Android's `AndroidKeyStore` security provider, which Robolectric lacks: a java.security
// Provider of that name with a KeyStore, an EC KeyPairGenerator that makes P-256 keys (used with
// SHA256withECDSA) and an AES KeyGenerator (keys used with the JDK's AES/GCM), keeping the keys in memory
// under the alias the app's KeyGenParameterSpec names.
// Installed before the tests and the start command run, by surefire's `KeyStoreListener`.
package org.galvivio.nowdex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
        putService(object : Service(this, "KeyGenerator", "AES", SecretGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = SecretGenerator()
        })
    }

    /** A public key presented as a certificate, as AndroidKeyStore does for a generated key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * This verify accepts any key without checking a signature, whereas the self-signed
         * certificate that AndroidKeyStore returns is really checked.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private ?: secrets[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::KeyCertificate)
        /**
         * The creation date here is the moment of the call, not the moment the key was made, as
         * AndroidKeyStore reports.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = KeyPair(chain?.firstOrNull()?.publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias); secrets.remove(alias) }
        /**
         * Aliases and size count only key pairs, leaving out AES keys, and isKeyEntry is false for
         * those keys. AndroidKeyStore lists and counts secret-key entries too.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias) || secrets.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Storing does nothing here, whereas AndroidKeyStore throws UnsupportedOperationException
         * when asked to store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Reads the alias and curve from the app's KeyGenParameterSpec (by reflection: this stand-in uses only the JDK). */
    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")

        override fun initialize(keysize: Int, random: SecureRandom?) = Unit

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as AlgorithmParameterSpec?)?.let { curve = it }
        }

        override fun generateKeyPair(): KeyPair {
            // The pair comes from the JDK's EC generator, so its private key can be encoded and
            // exported. AndroidKeyStore's private keys stay inside the keystore.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            alias?.let { entries[it] = pair }
            return pair
        }
    }

    /** Makes an AES key (256 bits unless the app's KeyGenParameterSpec gives a size) under the spec's alias. */
    class SecretGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { size = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            alias?.let { secrets[it] = key }
            return key
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyPair>()
        private val secrets = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
