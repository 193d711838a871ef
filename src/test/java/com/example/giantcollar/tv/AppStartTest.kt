/*
 * Checks a cold start with no server saved: that the Application is TvApp, that the manifest has
 * exactly one LAUNCHER activity and that it is the splash, and that the splash hands over to
 * network setup after a key. The default uncaught exception handler is captured when the class is
 * built and put back after each test.
 */
package com.example.giantcollar.tv

import android.content.Intent
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    @Test
    fun launcherSplashRoutesToNetworkConfigWithoutServer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TvApp)
        // single() fails when no LAUNCHER activity is found or more than one is, so adding a
        // second launcher entry breaks this test.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).single().activityInfo.name
        assertEquals(SplashActivity::class.java.name, launcher)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A key skips the splash video; no server is saved, so the check fails.
        splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        val next = TestScreens.awaitNextActivity(splash)
        assertEquals(NetworkConfigActivity::class.java.name, next.component?.className)
    }
}
