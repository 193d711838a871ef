package com.example.giantcollar.tv

import android.os.Bundle

/** Time type: workshop delivery time vs customer delivery time. */
private const val TIME_TYPE_WORKSHOP = 0
private const val TIME_TYPE_CUSTOMER = 1
/**
 * Indexed by TIME_TYPE_WORKSHOP and TIME_TYPE_CUSTOMER; keep this order in step with them.
 */
private val TIME_TYPE_NAMES = arrayOf("车间交货时间", "客户交货时间")
private const val DELIVER_RATE_TITLE = "准时交货率"

/** Data dashboard: rate rings, stat cards, order and delivery trends. */
class TechPanelActivity : BaseActivity() {

    /** Time-type query popup. */
    inner class TechQueryPopup {
        fun hide(apply: Boolean) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech_panel)
    }
}
