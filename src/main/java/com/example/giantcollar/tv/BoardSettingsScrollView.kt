/*
 * ScrollView that handles D-pad presses itself. On key down it maps the arrow keys to focus
 * directions and moves focus among its own descendants with FocusFinder. It consumes those
 * presses, so they never reach the default scroll handling.
 */
package com.example.giantcollar.tv

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.ScrollView

class BoardSettingsScrollView(activity: CompanyBoardActivity) : ScrollView(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> -1
            }
            if (dir != -1) {
                val focused = findFocus()
                // Only intercepts when the focused view lies inside this scroll view; otherwise
                // the key falls through to super.
                if (focused != null && containsSelf(focused)) {
                    val next = try {
                        FocusFinder.getInstance().findNextFocus(this, focused, dir)
                    } catch (e: Exception) {
                        null
                    }
                    // The key is consumed even when no next view is found, so focus stays put at
                    // an edge instead of leaving the panel.
                    if (next != null && next != focused) next.requestFocus()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Walks up the parent chain from v; it returns false for null, and for this view itself, since
     * it starts at v's parent.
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
