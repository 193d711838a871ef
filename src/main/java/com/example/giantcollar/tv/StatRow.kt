package com.example.giantcollar.tv

import android.widget.TextView

/** One stat row: label, count and quantity, plus the cells that display them. */
data class StatRow(
    val label: String,
    var count: Long,
    var qty: Long
) {
    /**
     * These cells sit outside the constructor, so equals and hashCode ignore them.
     */
    var tvCount: TextView? = null
    var tvQty: TextView? = null
}
