package com.example.giantcollar.tv

import android.os.Build
import android.widget.TextView

/**
 * Applies the shadow only when API >= 28, otherwise turns the shadow off.
 */
fun TextView.safeShadowLayer(radius: Float, dx: Float, dy: Float, color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setShadowLayer(radius, dx, dy, color)
    } else {
        // Below API 28 a zero radius clears any shadow set earlier, so the text draws flat.
        setShadowLayer(0f, 0f, 0f, 0)
    }
}

/**
 * Returns the given elevation when API >= 28, otherwise 0.
 */
fun safeElevation(dp: Float): Float = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dp else 0f
