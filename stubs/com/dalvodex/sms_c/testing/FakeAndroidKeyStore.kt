/*
 * Registers an in-memory "AndroidKeyStore" provider. Its AES KeyGenerator stores each key under
 * the spec's alias in the shared keys map, and its KeyStore reads, lists and deletes entries in
 * that same map until reset().
 */
package com.dalvodex.sms_c.testing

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

/**
 * Stands in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have. Installed by
 * the host side (tests and the start class), never by the app. Backed by plain JDK classes: AES keys are
 * SecretKeySpec kept in memory, so the JDK's own Cipher("AES/GCM/NoPadding") does the crypto. Enough for
 * MasterKey.Builder(...).build() and EncryptedSharedPreferences (Tink's AndroidKeystoreKmsClient).
 */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Call before each test (a @Before, a TestRule, or Application.onCreate of a test application). */
    @JvmStatic
    fun install() {
        // Security is JVM-global but each Robolectric sandbox has its own class loader: always replace.
        Security.removeProvider(NAME)
        Security.addProvider(FakeProvider())
    }

    @JvmStatic
    fun reset() = keys.clear()

    private class FakeProvider : Provider(NAME, "1.0", "JDK-backed AndroidKeyStore stand-in for tests") {
        init {
            putService(object : Service(this, "KeyStore", NAME, FakeKeyStoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = FakeKeyStoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", FakeAesKeyGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = FakeAesKeyGeneratorSpi()
            })
        }
    }

    class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "expected KeyGenParameterSpec, got $params" }
            spec = params
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialised" }
            val bits = if (s.keySize > 0) s.keySize else 256
            val bytes = ByteArray(bits / 8).also(random::nextBytes)
            val key = SecretKeySpec(bytes, "AES")
            // The spec's purposes, block modes and paddings are not recorded, so this key works
            // for any cipher use, unlike the real AndroidKeyStore, which rejects uses the spec
            // does not authorize.
            keys[s.keystoreAlias] = key to Date()
            return key
        }
    }

    class FakeKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "only secret keys are supported" }
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
