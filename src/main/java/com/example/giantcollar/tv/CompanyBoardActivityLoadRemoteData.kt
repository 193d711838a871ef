/*
 * Extension on CompanyBoardActivity that runs the head, chart and table status lists through
 * TvLookApi one request at a time. Each call gets the same customer, craft, day, presetDeptId and
 * timeType filters. Results go into the activity's views and row store.
 */
package com.example.giantcollar.tv

import android.util.Log

// Loads counts, trends and product tables in turn; results of a load superseded by a newer one are dropped.
internal suspend fun CompanyBoardActivity.loadRemoteData(
    head: IntArray,
    seq: Long,
    charts: IntArray,
    table: IntArray,
    customer: Long?,
    craft: Long?,
    day: Int?,
    timeType: Int?
) {
    // A null response is skipped, not cleared, so that status keeps whatever it showed before.
    head.forEach { st ->
        val vo = TvLookApi.fetchLookCount(
            this,
            st,
            customer,
            craft,
            day,
            presetDeptId, // 预设部门 ID
            timeType
        )
        if (vo != null) {
            Log.d("GiantBoard", "[fetchLookCount] seq=$seq status=$st vo=$vo")
            if (seq == boardLoadSeq) applyLookCount(st, vo)
        }
    }
    // Checked between rounds, so a load that has been superseded stops before issuing any more
    // requests.
    if (seq != boardLoadSeq) return

    charts.forEach { st ->
        val list = TvLookApi.fetchLookTrend(
            this,
            st,
            customer,
            craft,
            day,
            presetDeptId, // 预设部门 ID
            timeType
        )
        if (list != null) {
            Log.d("GiantBoard", "[fetchLookTrend] seq=$seq status=$st size=${list.size} first=${list.firstOrNull()}")
            if (seq == boardLoadSeq) {
                val view = chartViews[st]
                if (view != null) {
                    // An empty trend list blanks the chart; statuses with no registered chart view
                    // are ignored.
                    if (list.isNotEmpty()) applyLookTrend(st, view, list) else view.setEmpty()
                }
            }
        }
    }
    if (seq != boardLoadSeq) return

    table.forEachIndexed { i, st ->
        val list = TvLookApi.fetchProductList(
            this,
            st,
            customer,
            craft,
            day,
            presetDeptId, // 预设部门 ID
            timeType
        )
        if (list != null) {
            Log.d("GiantBoard", "[fetchProductList] seq=$seq status=$st size=${list.size} firstCode=${list.firstOrNull()?.code}")
            // Returns here rather than skipping, so the remaining table statuses are not fetched.
            if (seq != boardLoadSeq) return
            // Rows are stored by position i in table, not by status. An index beyond
            // boardSourceRows drops the rows, while the title still updates if a view exists at i.
            if (i < boardSourceRows.size) {
                boardSourceRows[i] = list.map { rowArray(st, it) }
            }
            boardTitleViews.getOrNull(i)?.text = boardBlockTitle(st, list.size)
        }
    }
    if (seq != boardLoadSeq) return

    // Filters run only after every round has finished under the current seq.
    applyBoardFilters()
}
