package com.example.giantcollar.tv

import android.os.Bundle

/** Department / employee / process / customer list panel. */
class ListPanelActivity : BaseActivity() {

    /** Department query popup. */
    inner class ListQueryPopup {
        fun hide(apply: Boolean) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_panel)
    }
}
