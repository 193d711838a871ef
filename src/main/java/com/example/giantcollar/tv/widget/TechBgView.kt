package com.example.giantcollar.tv.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Full-screen backdrop behind the TV screens: a soft glow in the accent colour, with thin grid
 * lines when the grid is enabled or the style is [Style.GRID].
 */
class TechBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class Style { GLOW, GRID }

    private var gridEnabled = true
    private var accent = 0xFF00E5FF.toInt()
    private var style = Style.GLOW
    private val step = 40f * resources.displayMetrics.density
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint().apply { strokeWidth = resources.displayMetrics.density }

    fun setGridEnabled(enabled: Boolean) { gridEnabled = enabled; invalidate() }

    fun setAccent(color: Int) { accent = color; invalidate() }

    fun setStyle(style: Style) { this.style = style; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        glowPaint.shader = RadialGradient(w / 2, 0f, maxOf(w, h) * 0.7f,
            withAlpha(accent, 0x40), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, glowPaint)
        if (!gridEnabled && style != Style.GRID) return
        linePaint.color = withAlpha(accent, 0x22)
        var x = step
        while (x < w) { canvas.drawLine(x, 0f, x, h, linePaint); x += step }
        var y = step
        while (y < h) { canvas.drawLine(0f, y, w, y, linePaint); y += step }
    }

    private fun withAlpha(color: Int, alpha: Int) = (color and 0x00FFFFFF) or (alpha shl 24)
}
