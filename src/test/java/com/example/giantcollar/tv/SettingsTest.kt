/*
 * Robolectric tests of SettingsActivity. The check-update row is driven through failure, up to
 * date and a newer version; accepting the newer one finishes the screen with RESULT_OK and the
 * download URL. The theme row switches its label and stored theme, and the backdrop is checked to
 * look the same once back to dark. The server row opens the address screen marked as coming from
 * home. checkUpdate waits for a newly shown dialog, and title reads the dialog's appcompat title
 * view.
 */
package com.example.giantcollar.tv

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 5: settings rows; the check-update row when it fails, when up to date and with a new version. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /** Clicks the check-update row of [act] and returns the dialog's title once it shows. */
    private fun checkUpdate(act: SettingsActivity): AlertDialog {
        // Kept so a dialog from an earlier check, compared by identity, is not taken as the new
        // one.
        val before = ShadowDialog.getLatestDialog()
        act.findViewById<View>(R.id.rowUpdate).performClick()
        assertTrue(TestScreens.idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun checkUpdateFailsThenIsUpToDateThenHandsTheNewVersionToHome() = StubServer().use { stub ->
        ServerConfig.saveLan(app, "127.0.0.1", 1)
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("127.0.0.1:1", act.findViewById<TextView>(R.id.tvServerValue).text.toString())
        assertEquals("检查更新失败", checkUpdate(act).title())
        stub.use(app)
        // The published version equals the app's, so the check reports up to date, and the update
        // row shows v1.7.
        stub.publish("1.7", force = false)
        assertEquals("已是最新版本", checkUpdate(act).title())
        assertEquals("当前 v1.7", act.findViewById<TextView>(R.id.tvUpdateValue).text.toString())
        stub.publish("1.9", force = false)
        val dialog = checkUpdate(act)
        assertEquals("发现新版本 v1.9", dialog.title())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestScreens.idleUntil { act.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // The file name comes from the stub data, not from the version: publish rewrites only the
        // version and force fields.
        assertEquals("http://127.0.0.1:${stub.port}/files/update/giantcollar-tv-1.8.apk",
            shadowOf(act).resultIntent.getStringExtra(SettingsActivity.EXTRA_UPDATE_URL))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeAndServerRowsActOnClick() {
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val theme = act.findViewById<TextView>(R.id.tvThemeValue)
        val techBg = act.findViewById<View>(R.id.techBg)
        // A snapshot of the dark backdrop before any toggle.
        val darkLook = TestScreens.draw(techBg)
        assertEquals("深色科技屏", theme.text.toString())
        act.findViewById<View>(R.id.rowTheme).performClick()
        assertEquals("蓝白主题", theme.text.toString())
        assertEquals(false, ThemeManager.isDark(app))
        // back to dark: the backdrop looks as it did, not light's accent and grid
        act.findViewById<View>(R.id.rowTheme).performClick()
        // sameAs compares pixels, so any leftover light accent or grid fails the test.
        assertTrue(darkLook.sameAs(TestScreens.draw(techBg)))
        act.findViewById<View>(R.id.rowServer).performClick()
        val next = TestScreens.awaitNextActivity(act)
        assertEquals(NetworkConfigActivity::class.java.name, next.component?.className)
        // The extra stops the address screen from moving ahead by itself.
        assertTrue(next.getBooleanExtra(NetworkConfigActivity.EXTRA_FROM_MAIN, false))
    }
}
