/*
 * Robolectric tests of app start and the server address screen. They cover splash routing by login
 * state and online address entry with its URL preview. They also cover the automatic skip ahead
 * when a saved address is reachable, unless the screen was opened from home. Further tests cover
 * restoring a saved LAN address, failing on an unreachable one, the no-Wi-Fi layout, and the
 * dialog for a recorded crash. next waits for the next activity and returns its class name.
 * openConfig builds the screen with the from-main extra.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1 and 2: app start routing, the server address, the no-Wi-Fi state and the last crash. */
@RunWith(RobolectricTestRunner::class)
class NetworkConfigTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Returns null only if the started Intent has no component; no start at all throws
     * AssertionError.
     */
    private fun next(from: android.app.Activity) = TestScreens.awaitNextActivity(from).component?.className

    private fun openConfig(fromMain: Boolean = false) = Robolectric.buildActivity(NetworkConfigActivity::class.java,
        Intent(app, NetworkConfigActivity::class.java).putExtra(NetworkConfigActivity.EXTRA_FROM_MAIN, fromMain)).setup().get()

    @Test
    fun splashRoutesToLoginThenHome() = StubServer().use { stub ->
        stub.use(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A key press moves the splash on. With no saved login, it goes to login.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals(LoginActivity::class.java.name, next(splash))
        // After a stored token, the same kind of press goes home instead.
        stub.login(app)
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        again.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertEquals(MainActivity::class.java.name, next(again))
    }

    @Test
    fun onlineAddressIsCheckedSavedAndThenEnteredByItself() = StubServer().use { stub ->
        val act = openConfig()
        act.findViewById<View>(R.id.btnModeOnline).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.layoutOnlineEditor).visibility)
        act.findViewById<EditText>(R.id.etHost).setText("127.0.0.1:${stub.port}")
        assertEquals("完整地址：http://127.0.0.1:${stub.port}/", act.findViewById<TextView>(R.id.tvUrlPreview).text.toString())
        // Enter reaches the stub, saves the address and moves on to the splash screen.
        act.findViewById<View>(R.id.btnEnter).performClick()
        assertEquals(SplashActivity::class.java.name, next(act))
        assertEquals("http://127.0.0.1:${stub.port}/", ServerConfig.getFullUrl(app))
        // a saved reachable address is entered by itself, except when the user came from home
        assertEquals(SplashActivity::class.java.name, next(openConfig()))
        val fromMain = openConfig(fromMain = true)
        // idleUntil returns false after the 2 s timeout, meaning nothing started while opened from
        // home.
        assertFalse(TestScreens.idleUntil(2000) { shadowOf(fromMain).nextStartedActivity != null })
        // the theme button flips the stored theme
        fromMain.findViewById<View>(R.id.btnTheme).performClick()
        // One click leaves the stored theme light, so it started dark.
        assertFalse(ThemeManager.isDark(app))
    }

    @Test
    fun savedLanAddressFillsTheLanEditorAndAnUnreachableOneFails() {
        // Port 1, where the test expects no server to answer.
        ServerConfig.saveLan(app, "127.0.0.1", 1)
        val act = openConfig()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.layoutLanEditor).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.layoutOnlineEditor).visibility)
        // A saved LAN address selects LAN mode and fills the editor with its port.
        assertEquals("✓ 局域网", act.findViewById<TextView>(R.id.btnModeLan).text.toString())
        assertEquals("1", act.findViewById<TextView>(R.id.etPort).text.toString())
        act.findViewById<View>(R.id.btnEnter).performClick()
        val result = act.findViewById<TextView>(R.id.tvResult)
        assertTrue(TestScreens.idleUntil { result.text.startsWith("✗ 无法连接") })
        // A failed check starts no activity.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun withoutWifiOnlyTheNoWifiStateShows() {
        // Clears the active network and turns Wi-Fi off through the shadows before the screen
        // opens.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        val act = openConfig()
        assertEquals("⚠ 未连接 WiFi", act.findViewById<TextView>(R.id.tvWifiStatus).text.toString())
        listOf(R.id.tvNoWifi, R.id.tvNoWifiHint).forEach { assertEquals(View.VISIBLE, act.findViewById<View>(it).visibility) }
        // Without Wi-Fi, every control for choosing or entering an address is hidden.
        listOf(R.id.btnEnter, R.id.layoutModeSwitch, R.id.layoutLanEditor, R.id.layoutOnlineEditor)
            .forEach { assertEquals(View.GONE, act.findViewById<View>(it).visibility) }
    }

    @Test
    fun lastCrashIsWrittenShownAndCleared() {
        // Calls the default handler the app installed, which writes the crash file. The @After
        // step puts the previous handler back.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("测试崩溃"))
        assertTrue(CrashCatcher.crashFile(app).readText().contains("IllegalStateException: 测试崩溃"))
        openConfig()
        // Opening the config screen finds the file and shows the last crash in a dialog. Its
        // negative button deletes the file, but not at once, so the test polls.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(TestScreens.idleUntil { !CrashCatcher.crashFile(app).exists() })
    }
}
