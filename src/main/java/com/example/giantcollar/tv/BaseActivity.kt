package com.example.giantcollar.tv

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Base Activity for the TV UI. Removes text shadows from the content view
 * on API levels below 28.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun setContentView(layoutResID: Int) {
        // Runs after super so the inflated views exist to walk.
        super.setContentView(layoutResID)
        stripUnsafeTextShadows()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        stripUnsafeTextShadows()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        stripUnsafeTextShadows()
    }

    private fun stripUnsafeTextShadows() {
        // Only walk the view tree on API levels below 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return
        // Only views present now are covered; views added later keep their shadows.
        disableTextShadowsRecursive(findViewById<View>(android.R.id.content))
    }

    companion object {
        @JvmStatic
        fun disableTextShadowsRecursive(root: View?) {
            // A null root, such as a missing content view, is ignored.
            if (root == null) return
            if (root is TextView) {
                // A zero radius removes the shadow layer.
                root.setShadowLayer(0f, 0f, 0f, 0)
            }
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) disableTextShadowsRecursive(root.getChildAt(i))
            }
        }
    }
}
