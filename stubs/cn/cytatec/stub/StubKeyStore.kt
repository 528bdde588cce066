// Stand-in for the device's Android Keystore, which Robolectric does not provide. Used only by the
// tests and the local start so that TokenStore's EncryptedSharedPreferences can create its master
// key; it is not product code. Keys live in memory, in software.
package cn.cytatec.stub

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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object StubKeyStore {
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    /** Registers this class loader's "AndroidKeyStore" provider (Robolectric sandboxes differ). */
    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", 1.0, "stand-in Android Keystore") {
            init {
                put("KeyStore.AndroidKeyStore", Spi::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Spi : KeyStoreSpi() {
        /**
         * Returns the raw software key, whereas secret keys from Android Keystore do not expose
         * their key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Always the current time, while Android Keystore reports when the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Generates a software AES key and files it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private val inner = KeyGenerator.getInstance("AES")
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) = inner.init(256)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read; Android Keystore also enforces the spec's
            // purposes, block modes and paddings.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            inner.init(spec.keySize.takeIf { it > 0 } ?: 256)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = inner.init(keysize)
        override fun engineGenerateKey(): SecretKey = inner.generateKey().also { k -> alias?.let { keys[it] = k } }
    }
}
