package com.example.giantcollar.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part for the README's start command (not one of the tests): creates the Application,
 * starts the manifest's LAUNCHER activity, does on each screen what a user does there, follows
 * the activity it starts to the next screen, and writes a PNG of each screen to target/screens.
 * The stub server's port comes from -Dstub.port (8058 unless given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppLauncher {
    private val outDir = File("target/screens")
    private val port = System.getProperty("stub.port", "8058")

    @Test
    fun run() {
        TvHost.noTouchMode()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 0
        while (intent != null && step < 12) {
            val name = intent.component?.className ?: break
            val activity = try {
                Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup().get()
            } catch (e: Throwable) {
                println("screen ${step + 1}: $name can't open yet: ${e.javaClass.simpleName}: ${e.message}")
                break
            }
            TestScreens.idleUntil(1500) { false }
            step++
            val png = File(outDir, "%02d-%s.png".format(step, activity.javaClass.simpleName))
            TestScreens.writePng(activity.window.decorView, png)
            println("screen $step: ${activity.javaClass.simpleName} -> ${png.path}")
            if (!actOn(activity)) break
            intent = try { TestScreens.awaitNextActivity(activity) } catch (e: AssertionError) { null }
        }
    }

    /** Does what a user does on [activity]; false where the run ends. */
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
