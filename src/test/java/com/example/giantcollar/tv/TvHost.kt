package com.example.giantcollar.tv

import android.app.Activity
import android.content.res.Resources
import android.security.KeyPairGeneratorSpec
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The TV host's parts that Robolectric lacks: a remote control instead of a touchscreen. */
object TvHost {
    /** Takes windows out of touch mode (Robolectric's native graphics start them in it). */
    fun noTouchMode() = InstrumentationRegistry.getInstrumentation().setInTouchMode(false)

    /** Presses [keys] on the remote: down and up, to the focused view. */
    fun press(activity: Activity, vararg keys: Int) {
        for (key in keys) {
            // Robolectric's Activity.getCurrentFocus answers only what a test set; the host answers the focused view.
            shadowOf(activity).setCurrentFocus(activity.window.decorView.findFocus())
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            TestScreens.idleUntil(50) { false }
        }
    }

    /** Gives the JVM the device's Android Keystore (once), which Robolectric lacks. */
    fun keyStore() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(HostKeyStore()) }

    /** Types [text] (digits and lower-case letters) on the remote's keypad. */
    fun type(activity: Activity, text: String) = press(activity,
        *text.map { if (it.isDigit()) KeyEvent.KEYCODE_0 + (it - '0') else KeyEvent.KEYCODE_A + (it - 'a') }.toIntArray())
}

/**
 * Views not yet attached are out of touch mode on a TV; Robolectric's framework resources say
 * touch mode (config_defaultInTouchMode), which drops the focus requests screens make in onCreate.
 * Set for all tests in robolectric.properties.
 */
@Implements(Resources::class)
class TvHostResources : ShadowResources() {
    @RealObject private lateinit var res: Resources

    @Implementation
    protected fun getBoolean(id: Int): Boolean =
        if (id == touchModeId) false else reflector(Real::class.java, res).getBoolean(id)

    @ForType(Resources::class)
    interface Real {
        @Direct fun getBoolean(id: Int): Boolean
    }

    private companion object {
        val touchModeId by lazy { Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android") }
    }
}

/** The device's Android Keystore for RSA key pairs: pairs kept in memory under their alias. */
class HostKeyStore : Provider("AndroidKeyStore", 1.0, "host keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyPairGeneratorSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().also { pairs[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { pair ->
            object : Certificate("X.509") {
                override fun getPublicKey(): PublicKey = pair.public
                override fun getEncoded() = pair.public.encoded
                override fun verify(key: PublicKey) = Unit
                override fun verify(key: PublicKey, sigProvider: String) = Unit
                override fun toString() = "host certificate"
            }
        }
        override fun engineAliases() = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private companion object {
        val pairs = mutableMapOf<String, KeyPair>()
    }
}
