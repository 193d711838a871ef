package com.example.giantcollar.tv

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.widget.LinearLayout

// ─────────────────────────────────────────────────────────────────────────────
// ListQueryContentLayout — the key-intercepting inner card container
//
// Back dismisses the popup.  D-pad keys move focus between views inside this
// container (via FocusFinder on this layout), so focus stays inside the popup.
// All other keys fall through to super.dispatchKeyEvent unchanged, so the
// focused child still receives them normally.
// ─────────────────────────────────────────────────────────────────────────────
class ListQueryContentLayout(
    activity: ListPanelActivity,
    private val popup: ListPanelActivity.ListQueryPopup,
) : LinearLayout(activity) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is intercepted; key-up events for Back and the D-pad go to normal
        // dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back → dismiss popup without further processing
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                popup.hide(false)
                return true
            }
            // D-pad navigation: find the next focusable view within this
            // container using FocusFinder, so we stay inside the panel.
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN  -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT  -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> -1
            }
            if (dir != -1) {
                val current = findFocus()
                // findFocus may return this layout itself, which containsSelf rejects; the key
                // then falls through to super.
                if (current != null && containsSelf(current)) {
                    // A FocusFinder exception is treated as having no next target.
                    val next = try {
                        FocusFinder.getInstance().findNextFocus(this, current, dir)
                    } catch (_: Exception) { null }
                    if (next != null && next != current) next.requestFocus()
                    // The D-pad key is consumed even when no next view exists, so at the edge
                    // focus stays put rather than leaving the popup.
                    return true   // consumed; don't fall through to default focus handling
                }
            }
        }
        // All other keys go to normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    /** Returns true if [v] is a direct or indirect child of this layout. */
    private fun containsSelf(v: View?): Boolean {
        var c: ViewParent? = v?.parent
        while (c != null) { if (c == this) return true; c = c.parent }
        return false
    }
}
