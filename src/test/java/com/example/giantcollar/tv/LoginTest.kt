/*
 * Robolectric tests of LoginActivity. The first runs against a stub: a wrong password, then a
 * remembered successful login, then a stale token. It checks that each of two API calls returns
 * null, ends the session and starts LoginActivity on a cleared task. Finally it checks that a new
 * login screen refills the remembered fields. The second test checks the length messages shown
 * before anything is sent. submit fills both fields, clicks login and returns the result view. The
 * default uncaught-exception handler is restored after each test.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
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

/** Job 3: login against the stub, its length checks, and the way back here on a 401. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Server replies set the result text later, so callers poll it. Length errors are set during
     * the click, which is why the length test asserts at once.
     */
    private fun LoginActivity.submit(account: String, password: String): TextView {
        findViewById<EditText>(R.id.etAccount).setText(account)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
        return findViewById(R.id.tvResult)
    }

    @Test
    fun loginKeepsTokenAndRemembersAccountThenA401ComesBack() = StubServer().use { stub ->
        stub.use(app)
        // Registers the in-memory AndroidKeyStore provider before any login is saved. The
        // remembered password is stored encrypted, and the plain JVM has no such keystore.
        TvHost.keyStore()
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The stub's admin password is 123456, so 654321 must give the error text rather than a
        // screen change.
        val result = act.submit("admin", "654321")
        assertTrue(TestScreens.idleUntil { result.text == "✗ 账号或密码错误" })
        // Checked before the successful submit, so both account and password are remembered.
        act.findViewById<CheckBox>(R.id.cbRemember).isChecked = true
        act.submit("admin", "123456")
        assertEquals(MainActivity::class.java.name, TestScreens.awaitNextActivity(act).component?.className)
        assertTrue(LoginManager.isLoggedIn(app))
        assertEquals("admin", LoginManager.getRememberedAccount(app))
        // the remembered password is kept encrypted, never as typed
        assertFalse(app.getSharedPreferences("login_prefs", 0).all.values.any { "123456" in it.toString() })
        // a token the server no longer knows: the next API call, POST or GET, clears it and opens login again
        for (call in listOf<suspend () -> Any?>({ TvLookApi.fetchDashboardStatistics(app) }, { TvLookApi.fetchDeptStatistics(app) })) {
            // The stub does not know the token "stale". Remember is true, so the account and
            // password stay stored after the session is cleared.
            LoginManager.saveLogin(app, "stale", "admin", "123456", true)
            // Reset on each pass so the second call starts from the same state as the first.
            TvLookApi.resetAuthRedirect()
            // On the 401, the API call gives null instead of throwing.
            assertNull(runBlocking { call() })
            assertFalse(LoginManager.isLoggedIn(app))
            var login: Intent? = null
            // Login is started from the application context, so the app's shadow is polled, not an
            // activity's.
            TestScreens.idleUntil { login = shadowOf(app).nextStartedActivity; login != null }
            assertEquals(LoginActivity::class.java.name, login!!.component?.className)
            // Bitwise test that FLAG_ACTIVITY_CLEAR_TASK is set among the Intent's flags.
            assertTrue(login!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
        // remembered account and password are filled in
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("admin", again.findViewById<EditText>(R.id.etAccount).text.toString())
        assertEquals("123456", again.findViewById<EditText>(R.id.etPassword).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.cbRemember).isChecked)
    }

    @Test
    fun accountAndPasswordLengthsAreCheckedBeforeSending() {
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each case has one bad field and one valid field. Accounts of 4 and 12 characters fall
        // outside 5 to 11. Passwords of 5 and 17 characters fall outside 6 to 16.
        mapOf(
            ("abcd" to "123456") to "账号长度需在 5~11 位", ("abcdefghijkl" to "123456") to "账号长度需在 5~11 位",
            ("abcde" to "12345") to "密码长度需在 6~16 位", ("abcdefghijk" to "12345678901234567") to "密码长度需在 6~16 位",
        ).forEach { (input, msg) ->
            val result = act.submit(input.first, input.second)
            assertEquals(msg, result.text.toString())
            assertEquals(View.VISIBLE, result.visibility)
            // A length error leaves the button enabled, so the user can fix the input and retry.
            assertTrue(act.findViewById<View>(R.id.btnLogin).isEnabled)
        }
    }
}
