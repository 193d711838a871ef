package com.example.giantcollar.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

private const val CENTER = KeyEvent.KEYCODE_DPAD_CENTER
private const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN

/**
 * The host's part for the README's start command (not one of the tests): creates the Application,
 * starts the manifest's LAUNCHER activity, does on each screen what a user does there, follows
 * the activity it starts to the next screen until home, then tours home's panels and settings,
 * and writes a PNG of each screen (and of home's update dialog) to target/screens.
 * The stub server's port comes from -Dstub.port (8058 unless given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppLauncher {
    private val outDir = File("target/screens")
    private val port = System.getProperty("stub.port", "8058")
    private var step = 0

    /**
     * The tour from home: the home view a user presses, then the keys pressed on the screen that
     * opens to go one screen further (none: that screen is the last). Back then leads to home again.
     */
    private val tour = listOf(
        R.id.panelCompany to intArrayOf(CENTER),              // 公司看板: its first cell -> that status board
        R.id.panelDept to intArrayOf(CENTER),                 // 部门看板: its first row -> that department's company panel
        R.id.panelEmployee to intArrayOf(DOWN, DOWN, CENTER), // 员工看板: the third row (one with products) -> their products
        R.id.panelProcess to intArrayOf(),                    // 工序看板
        R.id.panelCustomer to intArrayOf(),                   // 客户看板
        R.id.panelCustom to intArrayOf(),                     // 数据看板
        R.id.btnSettings to intArrayOf()                      // 设置
    )

    @Test
    fun run() {
        TvHost.noTouchMode()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            activity = open(intent) ?: return
            if (!actOn(activity)) break
            intent = try { TestScreens.awaitNextActivity(activity) } catch (e: AssertionError) { null }
        }
        val home = activity as? MainActivity ?: return
        // The stub publishes a newer version: home offers it; the user answers 稍后再说 (later).
        TestScreens.idleUntil(5000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            writePng(it.window!!.decorView, "UpdateDialog")
            it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        for ((view, keys) in tour) {
            home.findViewById<View>(view).requestFocus()
            TvHost.press(home, CENTER)
            val screen = open(TestScreens.awaitNextActivity(home)) ?: return
            if (keys.isNotEmpty()) {
                TvHost.press(screen, *keys)
                (open(TestScreens.awaitNextActivity(screen)) ?: return).finish()
            }
            screen.finish()
        }
    }

    /** Opens the screen [intent] names, waits for its data and draws it; null where it can't open. */
    private fun open(intent: Intent): Activity? {
        val name = intent.component?.className ?: return null
        if (step >= 20) return null // a run that goes round in circles ends here
        val activity = try {
            Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup().get()
        } catch (e: Throwable) {
            println("screen ${step + 1}: $name can't open yet: ${e.javaClass.simpleName}: ${e.message}")
            return null
        }
        TestScreens.idleUntil(1500) { false }
        writePng(activity.window.decorView, activity.javaClass.simpleName)
        return activity
    }

    private fun writePng(view: View, name: String) {
        val png = File(outDir, "%02d-%s.png".format(++step, name))
        TestScreens.writePng(view, png)
        println("screen $step: $name -> ${png.path}")
    }

    /** Does what a user does on [activity] to get on; false where the start ends (at home). */
    private fun actOn(activity: Activity): Boolean = when (activity) {
        is SplashActivity -> activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        is NetworkConfigActivity -> {
            // LAN editor, focus on the first IP segment: 127 moves on by itself, the arrow after
            // shorter segments. The port field holds the default port: down to the button and up
            // again puts the cursor at its end, where the old port is deleted.
            TvHost.type(activity, "127")
            TvHost.type(activity, "0"); TvHost.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            TvHost.type(activity, "0"); TvHost.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            TvHost.type(activity, "1"); TvHost.press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
            TvHost.press(activity, *IntArray(5) { KeyEvent.KEYCODE_DEL })
            TvHost.type(activity, port)
            TvHost.press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            true
        }
        is LoginActivity -> {
            TvHost.type(activity, "admin")
            TvHost.press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
            TvHost.type(activity, "123456")
            TvHost.press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            true
        }
        else -> false
    }
}
