/*
 * Requests the order trend for an optional time range and time type, then hands the whole reply to
 * TvLookApi.parseTrend; an exception turns into null.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.util.Log
import org.json.JSONObject

suspend fun fetchOrderTrendBody(
    startTime: String?,
    endTime: String?,
    timeType: Int?,
    ctx: Context
): List<TvLookApi.TrendPoint>? {
    return try {
        val body = JSONObject().apply {
            if (!startTime.isNullOrEmpty()) put("startTime", startTime)
            if (!endTime.isNullOrEmpty()) put("endTime", endTime)
            timeType?.let { put("timeType", it) }
        }
        Log.i("TvLookApi", "getOrderTrend request: $body")
        val json = TvLookApi.post(
            ctx,
            "tv/look/getOrderTrend",
            if (body.length() > 0) body else null
        ) ?: return null
        Log.i("TvLookApi", "getOrderTrend response: $json")
        TvLookApi.parseTrend(json)
    } catch (_: Exception) {
        null
    }
}
