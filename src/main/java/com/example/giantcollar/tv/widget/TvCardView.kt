/*
 * A focusable card that inflates a title/value layout into itself and sets its own background. If
 * XML attributes are present, cardTitle and cardValue fill the two texts during construction. On
 * focus the card marks itself selected and scales up to 1.06 over 150 ms; losing focus scales it
 * back to 1.
 */
package com.example.giantcollar.tv.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.giantcollar.tv.R

class TvCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val tvTitle: TextView
    private val tvValue: TextView

    private val scaleFocused = 1.06f
    private val animDuration = 150L

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setWillNotDraw(false)

        // Attaches the inflated children to this layout; this must run before the findViewById
        // calls below.
        LayoutInflater.from(context).inflate(R.layout.item_tv_card, this, true)

        tvTitle = findViewById(R.id.tv_card_title)
        tvValue = findViewById(R.id.tv_card_value)
        setBackgroundResource(R.drawable.bg_tv_card)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TvCardView)
            try {
                a.getString(R.styleable.TvCardView_cardTitle)?.let { setTitle(it) }
                a.getString(R.styleable.TvCardView_cardValue)?.let { setValue(it) }
            } finally {
                // Recycled in finally so the typed array is released even if reading an attribute
                // throws.
                a.recycle()
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Selected state follows focus, and a ViewGroup passes it on to its children.
        isSelected = gainFocus
        if (gainFocus) {
            // Cancelling first makes the new scale animation start from the current, possibly
            // mid-animation, scale.
            animate().cancel()
            animate().scaleX(scaleFocused).scaleY(scaleFocused).setDuration(animDuration).start()
        } else {
            animate().cancel()
            animate().scaleX(1f).scaleY(1f).setDuration(animDuration).start()
        }
    }

    /**
     * Null is shown as an empty string, so getTitle and getValue never return null.
     */
    fun setTitle(title: CharSequence?) { tvTitle.text = title ?: "" }
    fun setValue(value: CharSequence?) { tvValue.text = value ?: "" }
    fun getTitle(): CharSequence = tvTitle.text
    fun getValue(): CharSequence = tvValue.text
}
