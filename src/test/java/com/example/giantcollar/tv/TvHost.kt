package com.example.giantcollar.tv

import android.app.Activity
import android.content.res.Resources
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The TV host's parts that Robolectric lacks: a remote control instead of a touchscreen. */
object TvHost {
    /** Takes windows out of touch mode (Robolectric's native graphics start them in it). */
    fun noTouchMode() = InstrumentationRegistry.getInstrumentation().setInTouchMode(false)

    /** Presses [keys] on the remote: down and up, to the focused view. */
    fun press(activity: Activity, vararg keys: Int) {
        for (key in keys) {
            // Robolectric's Activity.getCurrentFocus answers only what a test set; the host answers the focused view.
            shadowOf(activity).setCurrentFocus(activity.window.decorView.findFocus())
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            TestScreens.idleUntil(50) { false }
        }
    }

    /** Types [text] (digits and lower-case letters) on the remote's keypad. */
    fun type(activity: Activity, text: String) = press(activity,
        *text.map { if (it.isDigit()) KeyEvent.KEYCODE_0 + (it - '0') else KeyEvent.KEYCODE_A + (it - 'a') }.toIntArray())
}

/**
 * Views not yet attached are out of touch mode on a TV; Robolectric's framework resources say
 * touch mode (config_defaultInTouchMode), which drops the focus requests screens make in onCreate.
 * Set for all tests in robolectric.properties.
 */
@Implements(Resources::class)
class TvHostResources : ShadowResources() {
    @RealObject private lateinit var res: Resources

    @Implementation
    protected fun getBoolean(id: Int): Boolean =
        if (id == touchModeId) false else reflector(Real::class.java, res).getBoolean(id)

    @ForType(Resources::class)
    interface Real {
        @Direct fun getBoolean(id: Int): Boolean
    }

    private companion object {
        val touchModeId by lazy { Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android") }
    }
}
