/*
 * Checks home's version check and update flow against the stub server: the update dialog in its
 * normal, skipped and forced forms, the panels and buttons, the theme toggle, the download with
 * its progress and error toasts, and installing through the unknown-sources permission. openHome
 * points the app at the stub and logs in before building MainActivity, so the version check runs
 * when home starts. updateDialog waits for the latest-version label before reading the dialog.
 * Each test closes its own StubServer with use, and the default uncaught exception handler is
 * restored after every test.
 */
package com.example.giantcollar.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4 and 6: home with the latest version and its update dialog; downloading and installing the update. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    private fun openHome(stub: StubServer): MainActivity {
        stub.use(app)
        stub.login(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The update dialog that [home] shows, once its version check is done. */
    private fun updateDialog(home: MainActivity): AlertDialog? {
        val label = home.findViewById<TextView>(R.id.tvLatestVersion)
        assertTrue(TestScreens.idleUntil { label.visibility == View.VISIBLE })
        assertEquals("最新版本：v1.8", label.text.toString())
        // Null unless the latest dialog is an AlertDialog that is still showing, so a dismissed
        // dialog from an earlier home counts as none.
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    }

    /**
     * Skips started intents until one has the given action. When no such intent arrives,
     * awaitNextActivity's error ends the search.
     */
    private fun nextStarted(from: Activity, action: String) =
        generateSequence { TestScreens.awaitNextActivity(from) }.first { it.action == action }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeOffersTheNewVersionUnlessSkippedOrForced() = StubServer().use { stub ->
        val home = openHome(stub)
        val dialog = updateDialog(home)!!
        assertEquals("发现新版本 v1.8", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("稍后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The neutral button is pressed, then 500 ms of idling lets it take effect before the next
        // home is built.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestScreens.idleUntil(500) { false }
        // skipped: the next start shows only the label
        val skipped = updateDialog(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // skipped?.isShowing == true covers both a null dialog and a hidden one.
        assertFalse(skipped?.isShowing == true)
        // forced: shown despite the skip, with no way out but updating
        stub.publish("1.8", force = true)
        val forced = updateDialog(Robolectric.buildActivity(MainActivity::class.java).setup().get())!!
        // assertNotSame makes sure this is a new dialog, not the first one still reported as the
        // latest.
        assertNotSame(dialog, forced)
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        assertFalse(shadowOf(forced).isCancelable)
        // the panels and buttons lead on
        home.findViewById<View>(R.id.panelCompany).performClick()
        assertEquals(CompanyPanelActivity::class.java.name, TestScreens.awaitNextActivity(home).component?.className)
        home.findViewById<View>(R.id.panelProcess).performClick()
        assertEquals("process", TestScreens.awaitNextActivity(home).getStringExtra("extra_type"))
        home.findViewById<View>(R.id.btnIp).performClick()
        assertTrue(TestScreens.awaitNextActivity(home).getBooleanExtra(NetworkConfigActivity.EXTRA_FROM_MAIN, false))
        val techBg = home.findViewById<View>(R.id.techBg)
        // The background is drawn while dark, and the theme is then toggled off and back on. The
        // second drawing must match pixel for pixel.
        val darkLook = TestScreens.draw(techBg)
        home.findViewById<View>(R.id.btnTheme).performClick()
        assertFalse(ThemeManager.isDark(app))
        home.findViewById<View>(R.id.btnTheme).performClick()
        assertTrue(darkLook.sameAs(TestScreens.draw(techBg)))
    }

    @Test
    fun updateNowDownloadsThenRefusesAFileThatIsNotThisApp() = StubServer().use { stub ->
        val home = openHome(stub)
        updateDialog(home)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The downloaded file is not this app's package, so it is refused with this toast.
        assertTrue(TestScreens.idleUntil { ShadowToast.getTextOfLatestToast() == "安装包无效或已损坏，请重新下载" })
        val progress = ShadowDialog.getLatestDialog() as AlertDialog
        // The progress dialog is the latest one: it ended at 100% and is no longer showing.
        assertEquals("下载中 100%", progress.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(progress.isShowing)
        // a URL handed back by settings that the server doesn't have: tried twice, then reported
        home.findViewById<View>(R.id.btnSettings).performClick()
        val settings = TestScreens.awaitNextActivity(home)
        // receiveResult hands home the result as if settings had returned it with this URL.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra(SettingsActivity.EXTRA_UPDATE_URL, "files/none.apk"))
        assertTrue(TestScreens.idleUntil { ShadowToast.getTextOfLatestToast() == "下载失败：HTTP 404，请检查网络后重试" })
        // 取消 while the download runs closes its dialog
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra(SettingsActivity.EXTRA_UPDATE_URL, "files/none.apk"))
        val running = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(running.isShowing)
        running.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(TestScreens.idleUntil(3000) { !running.isShowing })
    }

    @Test
    fun aFileSignedAlikeAsksForInstallPermissionThenOpensTheInstaller() = StubServer().use { stub ->
        val home = openHome(stub)
        // The same signature array goes on the installed package and on the archive at the
        // download path, so the downloaded file counts as this app signed alike.
        val signatures = arrayOf(Signature("0a0b0c"))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = signatures
        val apk = File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "giantcollar_tv_update.apk")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; this.signatures = signatures })
        updateDialog(home)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Installs are not allowed yet, so home first asks for the unknown-app-sources permission
        // for this package.
        val permission = nextStarted(home, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("package:${app.packageName}", permission.dataString)
        pm.setCanRequestPackageInstalls(true)
        // The permission is granted and then RESULT_CANCELED is returned, so home goes on by the
        // permission state, not by the result code.
        shadowOf(home).receiveResult(permission, Activity.RESULT_CANCELED, null)
        val installer = nextStarted(home, Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a content URI from the app's FileProvider, not a file path.
        assertEquals("content://${app.packageName}.fileprovider/update_download/giantcollar_tv_update.apk", installer.dataString)
        assertEquals(6144L, apk.length())
    }
}
