/*
 * LinearLayout for the query popup's content that handles keys itself. On key down, Back hides the
 * popup through hide(false). The arrow keys move focus among this layout's own descendants with
 * FocusFinder. Both kinds of press are consumed, so they do not reach the default handling.
 */
package com.example.giantcollar.tv

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

class QueryContentLayout(
    activity: CompanyBoardActivity,
    private val popup: CompanyBoardActivity.QueryPopup
) : LinearLayout(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back is consumed on key down, so it closes only the popup and does not reach the
            // activity.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                popup.hide(false)
                return true
            }
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> -1
            }
            if (dir != -1) {
                val focused = findFocus()
                // Arrow keys are intercepted only while focus lies inside this layout; otherwise
                // they fall through to super.
                if (focused != null && containsSelf(focused)) {
                    val next = try {
                        FocusFinder.getInstance().findNextFocus(this, focused, dir)
                    } catch (e: Exception) {
                        null
                    }
                    // Returns true even when nothing lies in that direction, which keeps focus
                    // inside the popup.
                    if (next != null && next != focused) next.requestFocus()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Starts from v's parent, so this layout itself or a null view gives false.
     */
    private fun containsSelf(v: View?): Boolean {
        var p = v?.parent
        while (p != null) {
            if (p == this) return true
            p = p.parent
        }
        return false
    }
}
