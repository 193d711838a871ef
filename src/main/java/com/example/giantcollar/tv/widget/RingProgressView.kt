/*
 * Draws a circular progress ring: a faint radial core, a dim full-circle track, then a clockwise
 * gradient arc starting at 12 o'clock whose length is `shown`, with a wider translucent halo
 * beneath it and a two-layer dot at its end. setProgress clamps the value to 0..1 and either sets
 * `shown` at once or animates it from its current value over 900 ms. Each change calls invalidate
 * so that onDraw repaints. Both shaders are created on the first onDraw and then cached on their
 * paints.
 */
package com.example.giantcollar.tv.widget

import android.content.Context
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** 外环宽度：10dp */
    private val ringWidth = dp(10f)

    /** 背景轨道：冷银淡线，低存在感 */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = Color.argb(26, 143, 216, 255)
    }

    /** 青色外环晕：冷色体积感 */
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth * 2.4f
        color = Color.argb(42, 0, 229, 255)
    }

    /** 核心冷蓝光：低强度，不做白发光 */
    private val coreGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(30, 0, 229, 255)
    }

    /** 主弧：青蓝 -> 蓝 -> 紫 -> 青回到起点 */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
    }

    /** 端点高光点 */
    private val capPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(120, 0, 229, 255)
    }

    private val capCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val arcRect = RectF()
    private val gradientMatrix = Matrix()
    /**
     * Fraction of the ring currently drawn, from 0 to 1; while an animation runs it is the
     * in-between value, not the requested target.
     */
    private var shown = 0f
    private var animator: ValueAnimator? = null

    private val colorCyan = Color.rgb(0, 229, 255)
    private val colorBlue = Color.rgb(46, 157, 255)
    private val colorPurple = Color.rgb(124, 77, 255)

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Half the halo stroke (2.4x / 2 = 1.2x ring width) plus 1dp keeps the halo inside the
        // view; e.g. at density 2 ringWidth is 20px and pad is 26px, so a 200x300 view gets radius
        // 100 - 26 = 74.
        val pad = ringWidth * 1.2f + dp(1f)
        val radius = min(width, height) / 2f - pad

        // 1) 中心冷蓝核心
        if (coreGlowPaint.shader == null) {
            // Built only once, so its center and radius come from the size at the first draw.
            coreGlowPaint.shader = RadialGradient(
                cx,
                cy,
                radius * 0.72f,
                intArrayOf(Color.argb(34, 0, 229, 255), 0),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, radius * 0.72f, coreGlowPaint)

        // 2) 底层淡环
        canvas.drawCircle(cx, cy, radius, bgPaint)

        // 3) 主弧 shader
        if (trackPaint.shader == null) {
            val sweep = SweepGradient(
                cx,
                cy,
                intArrayOf(colorCyan, colorBlue, colorPurple, colorCyan),
                floatArrayOf(0f, 0.45f, 0.80f, 1f)
            )
            // 从顶部开始旋转到 -90° 起点
            gradientMatrix.setRotate(-90f, cx, cy)
            sweep.setLocalMatrix(gradientMatrix)
            trackPaint.shader = sweep
        }

        // Below 0.004 (about 1.4 degrees) nothing is drawn, including the end dot.
        if (shown > 0.004f) {
            arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)

            // a. 冷色外圈晕
            canvas.drawArc(arcRect, -90f, shown * 360f, false, haloPaint)

            // b. 主进度弧
            canvas.drawArc(arcRect, -90f, shown * 360f, false, trackPaint)

            // c. 端点高光（跟随当前 sweep 角度）
            val endAngleDeg = -90f + 360f * shown
            // E.g. shown = 0.25 gives -90 + 90 = 0 degrees, so the dot sits at (cx + radius, cy),
            // the 3 o'clock position.
            val endRad = Math.toRadians(endAngleDeg.toDouble())
            val ex = cx + radius * cos(endRad).toFloat()
            val ey = cy + radius * sin(endRad).toFloat()
            canvas.drawCircle(ex, ey, ringWidth * 0.85f, capPaint)
            canvas.drawCircle(ex, ey, ringWidth * 0.32f, capCorePaint)
        }
    }

    fun setProgress(p: Float, animate: Boolean = true) {
        // Out-of-range input is clamped, so 1.5 draws a full ring and -1 draws nothing.
        val target = p.coerceIn(0f, 1f)
        // Stops any running animation so two animators never write `shown`; the new one then
        // starts from wherever the old one left off.
        animator?.cancel()

        if (!animate) {
            shown = target
            invalidate()
            return
        }

        animator = ValueAnimator.ofFloat(shown, target).apply {
            duration = 900L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                shown = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density
}
