package com.example.giantcollar.tv

import android.graphics.drawable.Drawable
import android.widget.TextView

/**
 * Helpers that set the little ↓ / ↑ icon drawables next to text labels in
 * the TV-mode UI.
 */
object ArrowIcons {

    /** Always-down chevron (used for inline dropdown hints). */
    fun bindDownArrow(tv: TextView, drawableRes: Int = R.drawable.ic_arrow_down) {
        // Null start, top and bottom slots also clear any drawables already set there.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, tv.context.resources.getDrawable(drawableRes, tv.context.theme), null,
        )
        tv.compoundDrawablePadding = tv.resources.getDimensionPixelSize(R.dimen.arrow_icon_padding)
        // Runs after the drawable is set, so a textual chevron in the label is not shown beside
        // it.
        stripTrailingArrow(tv)
    }

    /** Picks ↑ when [asc] is true, ↓ when false, and clears the drawable when null. */
    fun bindSortArrow(tv: TextView, asc: Boolean?) {
        val drawable: Drawable? = when (asc) {
            true -> tv.context.resources.getDrawable(R.drawable.ic_arrow_up, tv.context.theme)
            false -> tv.context.resources.getDrawable(R.drawable.ic_arrow_down, tv.context.theme)
            null -> null
        }
        // When asc is null this clears every compound drawable.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        if (drawable != null) {
            tv.compoundDrawablePadding = tv.resources.getDimensionPixelSize(R.dimen.arrow_icon_padding)
        }
        stripTrailingArrow(tv)
    }

    /**
     * Removes any trailing spaces, non-breaking spaces or unicode chevron glyphs
     * (▾ ▲ ▼ U+25BE/25B2/25BC) from the text, so we do not end up rendering BOTH
     * the textual chevron plus the drawable.
     */
    fun stripTrailingArrow(tv: TextView) {
        val text = tv.text?.toString() ?: return
        // Trims any run of these characters, e.g. "Name ▼ " becomes "Name".
        val cleaned = text.trimEnd(' ', '\u00a0', '▾', '▲', '▼')
        // Assigning only on change keeps unchanged text and its spans, since cleaned is a plain
        // String.
        if (cleaned != text) tv.text = cleaned
    }
}
