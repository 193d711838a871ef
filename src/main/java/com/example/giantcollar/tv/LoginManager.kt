package com.example.giantcollar.tv

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录态：持久化 token。
 * 账号 / 密码只在「记住密码」勾选时保存，否则存为空字符串。
 */
object LoginManager {

    private const val PREFS_NAME = "login_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_ACCOUNT = "account"
    private const val KEY_PASSWORD = "password"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isLoggedIn(ctx: Context): Boolean {
        val token = getToken(ctx)
        return !token.isNullOrEmpty()
    }

    fun getToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun clearToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    fun saveLogin(ctx: Context, token: String, account: String, password: String, remember: Boolean) {
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCOUNT, if (remember) account else "")
            .putString(KEY_PASSWORD, if (remember) password else "")
            .apply()
    }

    fun getRememberedAccount(ctx: Context): String? = prefs(ctx).getString(KEY_ACCOUNT, null)
    fun getRememberedPassword(ctx: Context): String? = prefs(ctx).getString(KEY_PASSWORD, null)
}
