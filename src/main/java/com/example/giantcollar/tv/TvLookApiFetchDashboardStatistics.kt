/*
 * Builds an optional JSON filter from the time arguments and posts it to the dashboard statistics
 * endpoint on the IO dispatcher. It then maps the response's data object into a
 * DashboardStatistics. A null result from post, a non-zero code, a missing data object or any
 * thrown exception all end in a null result, so callers cannot tell these failures apart.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.DashboardStatistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 数据看板（getDashboardStatistics）：完成率 + 生产/交付分面板指标。 */
internal suspend fun TvLookApi.fetchDashboardStatistics(
    startTime: String?, endTime: String?, timeType: Int?, ctx: Context,
): DashboardStatistics? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
        // Null or empty strings are left out rather than sent as blank keys; e.g. startTime ""
        // with timeType 2 gives the body {"timeType":2}.
        if (!startTime.isNullOrEmpty()) body.put("startTime", startTime)
        if (!endTime.isNullOrEmpty()) body.put("endTime", endTime)
        if (timeType != null) body.put("timeType", timeType)
        android.util.Log.i("TvLookApi", "getDashboardStatistics request: $body")
        // When no filter was set the body has length 0, and takeIf passes null instead of an empty
        // object.
        val root = post(ctx, "tv/look/getDashboardStatistics", body.takeIf { it.length() > 0 }) ?: return@withContext null
        android.util.Log.i("TvLookApi", "getDashboardStatistics response: $root")
        // A missing code defaults to -1, so it is treated as failure like any other non-zero code.
        val code = root.optInt("code", -1)
        android.util.Log.i("TvLookApi", "getDashboardStatistics code=$code, msg=${root.optString("msg")}")
        if (code != 0) return@withContext null
        val d = root.optJSONObject("data") ?: return@withContext null
        // Each field is read with optString and then parsed, so values sent as JSON numbers or as
        // numeric strings both work; absent or unparseable values become 0 or 0.0, e.g. "12.5"
        // gives 12.5 while "" gives 0.0.
        return@withContext DashboardStatistics(
            completionRate = d.optString("completionRate").toDoubleOrNull() ?: 0.0,
            productionNum = d.optString("productionNum").toLongOrNull() ?: 0,
            producedNum = d.optString("producedNum").toLongOrNull() ?: 0,
            closeNum = d.optString("closeNum").toLongOrNull() ?: 0,
            notProducedNum = d.optString("notProducedNum").toLongOrNull() ?: 0,
            testingPercentage = d.optString("testingPercentage").toDoubleOrNull() ?: 0.0,
            testingNum = d.optString("testingNum").toLongOrNull() ?: 0,
            testingThroughNum = d.optString("testingThroughNum").toLongOrNull() ?: 0,
            testingNotNum = d.optString("testingNotNum").toLongOrNull() ?: 0,
            deliverPercentage = d.optString("deliverPercentage").toDoubleOrNull() ?: 0.0,
            demandNum = d.optString("demandNum").toLongOrNull() ?: 0,
            onTimeNum = d.optString("onTimeNum").toLongOrNull() ?: 0,
            deliverWaitNum = d.optString("deliverWaitNum").toLongOrNull() ?: 0,
            retentionRate = d.optString("retentionRate").toDoubleOrNull() ?: 0.0,
            deliverTotalNum = d.optString("deliverTotalNum").toLongOrNull() ?: 0,
            receivedNum = d.optString("receivedNum").toLongOrNull() ?: 0,
            returnGoodsNum = d.optString("returnGoodsNum").toLongOrNull() ?: 0,
        )
    } catch (_: Exception) {
        return@withContext null
    }
}
