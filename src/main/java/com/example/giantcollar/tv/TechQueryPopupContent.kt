/*
 * Traps remote-control keys inside the time-type popup of TechPanelActivity. On key down, BACK
 * asks the owning popup to close without applying. Each D-pad direction is resolved by FocusFinder
 * within this layout only, so focus cannot jump to views behind the popup. Other keys, key-up
 * events and focus outside this layout go to normal dispatch.
 */
package com.example.giantcollar.tv

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

/** Directional keys only move focus inside popup; only BACK closes it. */
class TechQueryPopupContent(
    activity: TechPanelActivity,
    private val popup: TechPanelActivity.TechQueryPopup
) : LinearLayout(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                popup.hide(false)
                return true
            }
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> -1
            }
            if (dir != -1) {
                val focused = findFocus()
                // findFocus can return this layout itself, which containsSelf rejects because it
                // only checks the parents above the view.
                if (focused != null && containsSelf(focused)) {
                    val next = try {
                        FocusFinder.getInstance().findNextFocus(this, focused, dir)
                    } catch (_: Exception) { null }
                    // At an edge FocusFinder finds nothing inside this root, so focus stays put
                    // while the key is still consumed.
                    if (next != null && next !== focused) next.requestFocus()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    private fun containsSelf(v: View?): Boolean {
        var p = v?.parent
        while (p != null) {
            if (p === this) return true
            p = p.parent
        }
        return false
    }
}
