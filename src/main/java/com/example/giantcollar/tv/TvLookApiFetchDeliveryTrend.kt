/*
 * Fetches the delivery trend with the same optional startTime/endTime/timeType filter as the
 * dashboard call and hands the whole response to parseTrend; a null result from post or any
 * exception yields null.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.TrendPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 交付状态趋势（getDeliveryTrend）：返回 TrendPoint 列表。 */
internal suspend fun TvLookApi.fetchDeliveryTrend(
    startTime: String?, endTime: String?, timeType: Int?, ctx: Context,
): List<TrendPoint>? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
        if (!startTime.isNullOrEmpty()) body.put("startTime", startTime)
        if (!endTime.isNullOrEmpty()) body.put("endTime", endTime)
        if (timeType != null) body.put("timeType", timeType)
        android.util.Log.i("TvLookApi", "getDeliveryTrend request: $body")
        // An empty filter is sent as null via takeIf; no code check happens here, and the full
        // root object goes to parseTrend.
        val root = post(ctx, "tv/look/getDeliveryTrend", body.takeIf { it.length() > 0 }) ?: return@withContext null
        android.util.Log.i("TvLookApi", "getDeliveryTrend response: $root")
        return@withContext parseTrend(root)
    } catch (_: Exception) {
        return@withContext null
    }
}
