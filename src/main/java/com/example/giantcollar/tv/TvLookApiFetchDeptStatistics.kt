/*
 * Posts with no body to the department statistics endpoint and leaves all parsing of the response
 * to parseStatistics; a null response or any exception gives null.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.DeptStatistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 部门维度统计（getSysDeptStatistics）。*/
internal suspend fun TvLookApi.fetchDeptStatistics(ctx: Context): DeptStatistics? = withContext(Dispatchers.IO) {
    try {
        val root = post(ctx, "tv/look/getSysDeptStatistics")
        root?.let { parseStatistics(it) }
    } catch (_: Exception) {
        null
    }
}
