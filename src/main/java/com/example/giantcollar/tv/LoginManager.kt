/*
 * Keeps the login token and, only when the user ticks remember, the account and an RSA-encrypted
 * password, all in one private SharedPreferences file. saveLogin writes all three keys in a single
 * edit, so a login without remember blanks any previously remembered account and password.
 * getRememberedPassword reverses the encryption with the key pair that keyStore creates in the
 * Android Keystore on first use. Only the token decides isLoggedIn, and clearToken removes just
 * the token, leaving remembered credentials for the login form.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.SharedPreferences
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 * 登录态：持久化 token。
 * 账号 / 密码只在「记住密码」勾选时保存，否则存为空字符串。
 * 密码只存 RSA 密文，私钥留在 Android Keystore 中。
 */
object LoginManager {

    private const val PREFS_NAME = "login_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_ACCOUNT = "account"
    private const val KEY_PASSWORD = "password"
    private const val KEY_ALIAS = "login_password"
    private const val CIPHER = "RSA/ECB/PKCS1Padding"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key and an empty string both count as logged out.
     */
    fun isLoggedIn(ctx: Context): Boolean = !getToken(ctx).isNullOrEmpty()

    fun getToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun clearToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a getToken
     * right after this call already sees the new token. If encryption fails, the password is
     * stored as an empty string, which getRememberedPassword treats as nothing remembered.
     */
    fun saveLogin(ctx: Context, token: String, account: String, password: String, remember: Boolean) {
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCOUNT, if (remember) account else "")
            .putString(KEY_PASSWORD, if (remember) encrypt(ctx, password) else "")
            .apply()
    }

    fun getRememberedAccount(ctx: Context): String? = prefs(ctx).getString(KEY_ACCOUNT, null)
    /**
     * Empty values return null without touching the Keystore; any other value goes through
     * decrypt, which also returns null when decryption fails.
     */
    fun getRememberedPassword(ctx: Context): String? =
        prefs(ctx).getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }?.let { decrypt(ctx, it) }

    /** The Keystore holding this app's key pair, made on first use (KeyPairGeneratorSpec reaches API 21). */
    private fun keyStore(ctx: Context): KeyStore {
        // The AndroidKeyStore must be loaded with null before aliases or keys can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The pair is generated only when the alias is absent, so later calls reuse it and an
        // earlier ciphertext can still be decrypted.
        if (!ks.containsAlias(KEY_ALIAS)) {
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            @Suppress("DEPRECATION")
            val spec = KeyPairGeneratorSpec.Builder(ctx).setAlias(KEY_ALIAS)
                .setSubject(X500Principal("CN=$KEY_ALIAS")).setSerialNumber(BigInteger.ONE)
                .setStartDate(Calendar.getInstance().time).setEndDate(end.time).build()
            // The result is discarded because the generator stores the pair under KEY_ALIAS, where
            // getCertificate and getKey find it later.
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply { initialize(spec) }.generateKeyPair()
        }
        return ks
    }

    /** Base64 of the password encrypted with the public key; "" (nothing kept) where the Keystore fails. */
    private fun encrypt(ctx: Context, text: String): String = try {
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, keyStore(ctx).getCertificate(KEY_ALIAS).publicKey)
        // NO_WRAP matches the flag used in decrypt, and Kotlin's toByteArray and String(bytes)
        // both default to UTF-8, so the text round-trips unchanged.
        Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    } catch (e: Exception) {
        ""
    }

    /** The remembered password, or null where the stored value doesn't decrypt (as a plain one from before). */
    private fun decrypt(ctx: Context, data: String): String? = try {
        val cipher = Cipher.getInstance(CIPHER)
        // A missing key or a key that is not a PrivateKey throws here and ends in the catch below.
        cipher.init(Cipher.DECRYPT_MODE, keyStore(ctx).getKey(KEY_ALIAS, null) as PrivateKey)
        String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)))
    } catch (e: Exception) {
        null
    }
}
