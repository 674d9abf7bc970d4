/*
 * A stand-in for the Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric
 * lacks. Used by the tests and the start command: call stubs.keystore.install() before the app
 * opens its encrypted preferences. Keys are plain AES keys held in memory for the life of the
 * JVM; the ciphers that use them are the JVM's own, so encryption is real AES-GCM. It offers
 * only what androidx.security.crypto and Tink call: KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec, and a KeyStore that loads from null and answers containsAlias, getKey,
 * deleteEntry, aliases and size.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

private const val PROVIDER_NAME = "AndroidKeyStore"

private val keys = ConcurrentHashMap<String, SecretKey>()

/**
 * Registers the stand-in provider. A provider of that name left by another Robolectric sandbox
 * (another class loader) is replaced, since it knows a different KeyGenParameterSpec class.
 */
fun install() {
    if (Security.getProvider(PROVIDER_NAME)?.javaClass == StandInProvider::class.java) return
    Security.removeProvider(PROVIDER_NAME)
    Security.addProvider(StandInProvider())
}

internal class StandInProvider : Provider(PROVIDER_NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.$PROVIDER_NAME", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInKeyGenerator::class.java.name)
    }
}

internal class StandInKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) keySize = spec.keySize
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(keySize / 8).also(random::nextBytes)
        val key = SecretKeySpec(bytes, "AES")
        keys[requireNotNull(alias) { "not initialised" }] = key
        return key
    }
}

internal class StandInKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException()
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException()
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException()
    }
    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException()
    }
}
