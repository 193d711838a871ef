/*
 * Fetches the per-day trend series for the chart selected by status. It uses the same filter body
 * as the count fetch, plus a fixed dayType of 0, and logs both the request and the parsed result.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.util.Log

internal suspend fun fetchLookTrendBody(
    customer: Long?,
    craft: Long?,
    day: Int?,
    deptId: Long?,
    timeType: Int?,
    status: Int,
    ctx: Context
): List<TvLookApi.LookTrend>? {
    return try {
        val body = TvLookApi.lookQueryBody(customer, craft, day, deptId, timeType).apply {
            put("dayType", 0)
        }
        Log.d("GiantBoard", "[fetchLookTrend-request] status=$status body=$body")
        val json = TvLookApi.post(ctx, "tv/look/${TvLookApi.lookChartPath(status)}", body) ?: return null
        if (json.optInt("code", -1) != 0) return null
        // A successful reply without a data array gives an empty list, not null, so callers can
        // tell an empty chart from a failed request.
        val arr = json.optJSONArray("data") ?: return emptyList()
        val out = mutableListOf<TvLookApi.LookTrend>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the raw
            // array.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                TvLookApi.LookTrend(
                    day = o.optString("day"),
                    productNum = TvLookApi.num(o, "productNum"),
                    productTotalNum = TvLookApi.num(o, "productTotalNum"),
                    productToboNum = TvLookApi.num(o, "productToboNum"),
                    testingToboNum = TvLookApi.num(o, "testingToboNum"),
                    deliverToboNum = TvLookApi.num(o, "deliverToboNum")
                )
            )
        }
        Log.d("GiantBoard", "[fetchLookTrend] status=$status size=${out.size} raw=$arr first=${out.firstOrNull()}")
        out
    } catch (_: Exception) {
        null
    }
}
