package com.example.giantcollar.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test helpers: drive the main looper while background work runs, and draw screens to PNG. */
object TestScreens {

    /** Runs the main looper until [done] holds or [timeoutMs] passes. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The next activity that [from] starts, waiting for it. */
    fun awaitNextActivity(from: Activity, timeoutMs: Long = 15000): Intent {
        var next: Intent? = null
        idleUntil(timeoutMs) { next = shadowOf(from).nextStartedActivity; next != null }
        return next ?: throw AssertionError("${from.javaClass.simpleName} started no activity")
    }

    /** Draws [view] into a bitmap of its size (native graphics). */
    fun draw(view: View): Bitmap =
        Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** Draws [view] (an activity's or dialog's decor view) into a PNG file. */
    fun writePng(view: View, file: File) {
        file.parentFile?.mkdirs()
        val bmp = draw(view)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
