/*
 * Posts an optional department filter to the user statistics endpoint on the IO dispatcher and
 * parses the reply with parseStatistics, as the panel statistics call does; any exception gives
 * null.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 查询人员信息统计数据：POST tv/look/getSysUserStatistics
 */
internal suspend fun TvLookApi.fetchSysUserStatistics(ctx: Context, deptId: Long?): TvLookApi.DeptStatistics? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
        if (deptId != null) body.put("deptId", deptId)
        val json = post(ctx, "tv/look/getSysUserStatistics", body) ?: return@withContext null
        parseStatistics(json)
    } catch (_: Exception) {
        null
    }
}
