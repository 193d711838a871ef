/*
 * Posts optional time-range and time-type filters to the statistics endpoint on the IO dispatcher,
 * logs both request and reply, and lets parseStatistics build the result; any exception yields
 * null.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun TvLookApi.fetchPanelStatistics(
    ctx: Context,
    startTime: String?,
    endTime: String?,
    timeType: Int?
): TvLookApi.DeptStatistics? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
        if (!startTime.isNullOrEmpty()) body.put("startTime", startTime)
        if (!endTime.isNullOrEmpty()) body.put("endTime", endTime)
        if (timeType != null) body.put("timeType", timeType)
        Log.i("TvLookApi", "getStatistics request: $body")
        // When no filter was added, null is sent instead of an empty object; a null reply returns
        // null without parsing.
        val json = post(ctx, "tv/look/getStatistics", if (body.length() > 0) body else null) ?: return@withContext null
        Log.i("TvLookApi", "getStatistics response: $json")
        parseStatistics(json)
    } catch (_: Exception) {
        null
    }
}
