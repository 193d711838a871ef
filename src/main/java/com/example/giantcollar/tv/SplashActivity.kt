/*
 * Races a splash video against a background reachability probe, then routes to the next screen.
 * onCreate starts both at once, and the first of video completion, video error or any key press
 * calls onVideoEnd. onVideoEnd reads connectivityResult, which the probe coroutine writes. When
 * the server is reachable, an isLogin request on the IO dispatcher picks the target, and
 * navigateTo finishes this activity so the splash leaves the back stack.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.VideoView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays the splash video while checking server reachability. When the video ends (or a key is pressed):
 * unreachable: NetworkConfigActivity; reachable: query isLogin ->
 * login not needed: MainActivity; login needed: LoginActivity or MainActivity by LoginManager.isLoggedIn.
 */
class SplashActivity : BaseActivity() {

    /**
     * Set by the first onVideoEnd call, so completion, error and repeated key presses cannot start
     * more than one navigation.
     */
    private var launched = false
    /** true=reachable, false=unreachable, null=not ready */
    private var connectivityResult: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val vv = findViewById<VideoView>(R.id.vv_splash)
        val uri = Uri.parse("android.resource://$packageName/${R.raw.left_and_right}")
        vv.setVideoURI(uri)
        vv.setOnCompletionListener { onVideoEnd() }
        // Returning true marks the error as handled, so the VideoView shows no error dialog and
        // the flow goes on as if playback had ended.
        vv.setOnErrorListener { _, _, _ -> onVideoEnd(); true }
        vv.start()
        checkConnectivity()
    }

    /**
     * Every key, BACK included, is consumed and skips the rest of the video instead of leaving the
     * splash.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        onVideoEnd()
        return true
    }

    private fun checkConnectivity() {
        lifecycleScope.launch {
            // Assigned on the main thread after the IO call returns, so onVideoEnd, also on the
            // main thread, sees either null or the final answer.
            connectivityResult = withContext(Dispatchers.IO) {
                ServerConfig.testReachable(this@SplashActivity)
            }
        }
    }

    /**
     * Get login state from server /tv/isLogin. Returns null if request fails or no response.
     */
    private fun checkNeedLogin(): Boolean? {
        return try {
            // Does blocking network I/O, so callers must run it off the main thread, as
            // decideByLogin does through Dispatchers.IO.
            val url = URL(ServerConfig.getFullUrl(this) + "tv/isLogin")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            val body = try {
                // A non-2xx status leaves the body empty, and JSONObject rejects an empty string
                // by throwing, so the method returns null.
                if (conn.responseCode in 200..299) {
                    conn.inputStream?.bufferedReader()?.use { it.readText() } ?: ""
                } else ""
            } finally { conn.disconnect() }
            val json = JSONObject(body)
            // Only code 0 counts as success. {"code":0,"data":true} gives true, {"code":0} gives
            // false because optBoolean defaults to false, and {"code":500} gives null.
            if (json.optInt("code", -1) == 0) json.optBoolean("data") else null
        } catch (e: Exception) { null }
    }

    private fun onVideoEnd() {
        if (launched || isFinishing) return
        launched = true
        when (connectivityResult) {
            true -> decideByLogin()
            false -> navigateTo(NetworkConfigActivity::class.java)
            // The probe is still running, so this polls every 200 ms while waited is below 1500.
            // That is up to 8 rounds, about 1.6 s, and a result still null afterwards counts as
            // unreachable.
            null -> lifecycleScope.launch {
                var waited = 0
                while (connectivityResult == null && waited < 1500) {
                    delay(200)
                    waited += 200
                }
                if (connectivityResult == true) decideByLogin()
                else navigateTo(NetworkConfigActivity::class.java)
            }
        }
    }

    private fun decideByLogin() {
        lifecycleScope.launch {
            val needLogin = withContext(Dispatchers.IO) { checkNeedLogin() }
            when (needLogin) {
                false -> navigateTo(MainActivity::class.java)
                true -> {
                    if (LoginManager.isLoggedIn(this@SplashActivity)) navigateTo(MainActivity::class.java)
                    else navigateTo(LoginActivity::class.java)
                }
                // A failed isLogin request leads to network configuration, the same as an
                // unreachable server.
                null -> navigateTo(NetworkConfigActivity::class.java)
            }
        }
    }

    private fun navigateTo(target: Class<*>) {
        startActivity(Intent(this, target))
        finish()
        // Called right after finish, so the fade replaces the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
