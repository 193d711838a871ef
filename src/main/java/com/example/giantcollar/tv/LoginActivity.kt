/*
 * Shows a TV login screen that goes straight to MainActivity when LoginManager reports an existing
 * login, and otherwise restores remembered credentials and waits for input. Remote D-pad keys are
 * intercepted in dispatchKeyEvent to move focus by hand, and the confirm key on either text field
 * starts the same doLogin path as the button. doLogin checks the lengths, disables the button,
 * runs postTvLogin on the IO dispatcher, then on the main thread stores the token through
 * LoginManager and navigates after a short pause. The autoEntering flag and the button's enabled
 * state together stop a second request from starting.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 *  TV 端登录界面（LoginActivity）
 *
 *  输入项：账号（5~11位）、密码（6~16位）、记住密码复选框
 *
 *  遥控器方向键导航：
 *    - 方向键：按方向在控件之间切换焦点
 *    - 确定键：焦点在账号或密码输入框时触发登录
 *
 *  后端接口：POST  /tv/login
 * ═══════════════════════════════════════════════════════════════
 */
class LoginActivity : BaseActivity() {

    private lateinit var etAccount:     EditText
    private lateinit var etPassword:    EditText
    private lateinit var cbRemember:    CheckBox
    private lateinit var btnLogin:      Button
    private lateinit var btnSkip:       Button
    private lateinit var tvResult:      TextView
    private lateinit var tvDebug:  TextView
    /**
     * Set once a login succeeds and never cleared; doLogin returns early while it is true, so the
     * 600 ms wait before navigation cannot be overlapped by a new request.
     */
    private var autoEntering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        bindViews()

        // 若已登录，直接进入主页
        if (LoginManager.isLoggedIn(this)) { goToMain(); return }

        // 恢复记住的账号密码
        LoginManager.getRememberedAccount(this)?.takeIf { it.isNotEmpty() }?.let { saved ->
            etAccount.setText(saved)
            // A password is restored only when a non-empty account was saved, and the checkbox is
            // ticked only when both are present.
            LoginManager.getRememberedPassword(this)?.takeIf { it.isNotEmpty() }?.let { pwd ->
                etPassword.setText(pwd)
                cbRemember.isChecked = true
            }
        }

        // 默认焦点放在账号输入框
        etAccount.requestFocus()
    }

    private fun bindViews() {
        etAccount   = findViewById(R.id.etAccount)
        etPassword  = findViewById(R.id.etPassword)
        cbRemember  = findViewById(R.id.cbRemember)
        btnLogin    = findViewById(R.id.btnLogin)
        btnSkip     = findViewById(R.id.btnSkip)
        tvResult    = findViewById(R.id.tvResult)
        tvDebug       = findViewById(R.id.tvDebug)

        // 输入框获得焦点时允许弹出系统输入法
        etAccount.showSoftInputOnFocus = true
        etPassword.showSoftInputOnFocus = true

        btnLogin.setOnClickListener { doLogin() }
        btnSkip.setOnClickListener   { goToMain() }
    }

    /**
     * 遥控器方向键导航 - 在分发前拦截处理
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val direction = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> null
            }
            // Every arrow-key press is consumed here, even when no neighbour is found, so the
            // default focus handling and the EditText cursor never receive it; the next != current
            // check avoids re-requesting focus on the view that already has it.
            if (direction != null) {
                val current = currentFocus
                if (current != null) {
                    val next = current.focusSearch(direction)
                    if (next != null && next != current) {
                        next.requestFocus(direction)
                    }
                }
                return true
            }
            // 确定键触发登录
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Confirm pressed on the checkbox or a button falls through to super, so those
                // views keep their normal click handling.
                when (currentFocus) {
                    etAccount -> { doLogin(); return true }
                    etPassword -> { doLogin(); return true }
                }
            }
        }
        // Key-up events and all other keys take the default dispatch.
        return super.dispatchKeyEvent(event)
    }

    // ── 登录主逻辑 ────────────────────────────────────────────

    private fun doLogin() {
        // The button is disabled while a request runs; the confirm key on a field checks it too.
        if (autoEntering || !btnLogin.isEnabled) return
        // Only the account is trimmed, so spaces in the password count toward 6..16; for example,
        // "  ab123  " trims to 5 characters and passes the account check.
        val account  = etAccount.text.toString().trim()
        val password = etPassword.text.toString()

        if (account.length !in 5..11) { showResult("账号长度需在 5~11 位", false); return }
        if (password.length !in 6..16) { showResult("密码长度需在 6~16 位", false); return }

        btnLogin.isEnabled = false
        btnLogin.text = "登录中..."
        tvResult.visibility = View.GONE

        lifecycleScope.launch {
            // postTvLogin blocks on the network, so it runs on the IO dispatcher; lifecycleScope
            // cancels the coroutine if the activity is destroyed.
            val result = withContext(Dispatchers.IO) { postTvLogin(account, password) }
            btnLogin.isEnabled = true
            btnLogin.text = "登 录"

            when {
                result == null -> showResult("✗ 无法连接服务器，请检查网络设置", false)
                // Success needs both code 0 and a non-empty token; a code 0 without a token falls
                // to the else branch and shows the server's msg.
                result.code == 0 && !result.token.isNullOrEmpty() -> {
                    // 登录成功，保存登录信息
                    LoginManager.saveLogin(
                        this@LoginActivity, result.token, account, password, cbRemember.isChecked
                    )
                    // 重置鉴权跳转标志
                    TvLookApi.resetAuthRedirect()
                    showResult("✓ 登录成功，正在进入...", true)
                    // 短暂延迟后进入主页
                    autoEntering = true
                    // The pause keeps the success text visible; isFinishing skips navigation if
                    // the activity is already closing.
                    delay(600)
                    if (!isFinishing) goToMain()
                }
                else -> showResult("✗ ${result.msg}", false)
            }
        }
    }

    // ── HTTP POST /tv/login ──────────────────────────────────

    data class LoginResult(val code: Int, val msg: String, val token: String?)

    /**
     * Returns null only for non-JSON failures such as I/O errors or timeouts, which the caller
     * shows as a connection failure; a parse failure instead yields code -1 with the parser's
     * message.
     */
    fun postTvLogin(account: String, password: String): LoginResult? {
        return try {
            val conn = (URL(ServerConfig.getFullUrl(this) + "tv/login").openConnection() as HttpURLConnection).apply {
                requestMethod  = "POST"
                connectTimeout = 5_000
                readTimeout    = 5_000
                doOutput       = true
                setRequestProperty("Content-Type", "application/json;charset=utf-8")
            }
            val body = JSONObject().put("account", account).put("password", password).toString()
            val text = try {
                // Kotlin's toByteArray() defaults to UTF-8, matching the charset declared in the
                // header.
                conn.outputStream.use { it.write(body.toByteArray()) }

                val code   = conn.responseCode
                // Non-2xx bodies are read from errorStream so the server's msg still reaches the
                // user; a null stream gives "", which JSONObject rejects, producing the -1 result.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() } ?: ""
            } finally { conn.disconnect() }

            val json = JSONObject(text)
            LoginResult(
                code  = json.optInt("code", -1),
                msg   = json.optString("msg", "登录失败"),
                token = json.optString("data").ifEmpty { null }
            )
        } catch (e: org.json.JSONException) {
            // The server answered, but not with JSON: that is no connection failure.
            LoginResult(-1, "服务器响应无法解析：${e.message}", null)
        } catch (e: Exception) {
            null
        }
    }

    // ── 工具 ─────────────────────────────────────────────────

    private fun goToMain() {
        // finish removes this screen from the back stack, so Back from the main screen does not
        // return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The text colour follows the outcome: tv_success for success, tv_error otherwise.
     */
    private fun showResult(msg: String, success: Boolean) {
        tvResult.visibility = View.VISIBLE
        tvResult.text = msg
        tvResult.setTextColor(ContextCompat.getColor(this,
            if (success) R.color.tv_success else R.color.tv_error))
    }

}
