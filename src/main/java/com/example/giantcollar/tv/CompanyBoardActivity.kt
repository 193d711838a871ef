package com.example.giantcollar.tv

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.giantcollar.tv.widget.TrendChartView

/** Status board: head counts, trend charts and product tables of the chosen statuses. */
class CompanyBoardActivity : BaseActivity() {

    companion object {
        /** One product column of the tables. */
        data class ColDef(val key: String, val title: String, val weight: Float)
    }

    /** Column settings panel. */
    class BoardSettingsPanel {
        companion object {
            fun onSettingsItemClick(
                set: Set<String>, def: ColDef, activity: CompanyBoardActivity, index: Int,
                panel: BoardSettingsPanel, position: Int, view: View?
            ) {
            }
        }
    }

    /** Query popup. */
    inner class QueryPopup {
        fun hide(apply: Boolean) {}
    }

    var presetDeptId: Long? = null
    var boardLoadSeq = 0L
    val chartViews = mutableMapOf<Int, TrendChartView>()
    val boardSourceRows = mutableListOf<List<Array<String>>>()
    val boardTitleViews = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_board)
    }

    fun applyLookCount(status: Int, count: TvLookApi.LookCount) {}

    fun applyLookTrend(status: Int, view: TrendChartView, list: List<TvLookApi.LookTrend>) {}

    fun rowArray(status: Int, row: TvLookApi.ProductRow): Array<String> = emptyArray()

    fun boardBlockTitle(status: Int, count: Int): String = "${CompanyData.TASK_NAMES[status - 1]}（$count）"

    fun applyBoardFilters() {}
}
