/*
 * Fetches aggregate product counts for a board view. The endpoint is chosen from status through
 * lookCountPath, and the query is built from the optional filters by lookQueryBody. A reply with
 * code 0 and a data object is copied into a LookCount, each field read with TvLookApi.num under
 * the key of the same name. A missing reply, any other code, absent data or an exception gives
 * null.
 */
package com.example.giantcollar.tv

import android.content.Context

internal suspend fun fetchLookCountBody(
    ctx: Context,
    status: Int,
    customer: Long?,
    craft: Long?,
    day: Int?,
    deptId: Long?,
    timeType: Int?
): TvLookApi.LookCount? {
    return try {
        val json =
            TvLookApi.post(ctx, "tv/look/${TvLookApi.lookCountPath(status)}", TvLookApi.lookQueryBody(customer, craft, day, deptId, timeType))
                ?: return null
        // A missing code reads as -1, so a reply without one fails just like a non-zero code.
        if (json.optInt("code", -1) != 0) return null
        val d = json.optJSONObject("data") ?: return null
        TvLookApi.LookCount(
            todayProductCount = TvLookApi.num(d, "todayProductCount"),
            todayProductNum = TvLookApi.num(d, "todayProductNum"),
            beforeProductCount = TvLookApi.num(d, "beforeProductCount"),
            beforeProductNum = TvLookApi.num(d, "beforeProductNum"),
            futureProductCount = TvLookApi.num(d, "futureProductCount"),
            futureProductNum = TvLookApi.num(d, "futureProductNum"),
            productToboCount = TvLookApi.num(d, "productToboCount"),
            productToboNum = TvLookApi.num(d, "productToboNum"),
            productMiddleCount = TvLookApi.num(d, "productMiddleCount"),
            productMiddleNum = TvLookApi.num(d, "productMiddleNum"),
            productNum = TvLookApi.num(d, "productNum"),
            produceCount = TvLookApi.num(d, "produceCount"),
            produceNum = TvLookApi.num(d, "produceNum"),
            totalNum = TvLookApi.num(d, "totalNum"),
            testingToboCount = TvLookApi.num(d, "testingToboCount"),
            testingToboNum = TvLookApi.num(d, "testingToboNum"),
            deliverToboCount = TvLookApi.num(d, "deliverToboCount"),
            deliverToboNum = TvLookApi.num(d, "deliverToboNum")
        )
    } catch (_: Exception) {
        null
    }
}
