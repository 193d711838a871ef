/*
 * Fetches department options with no body and keeps only entries with a positive id, labelling
 * empty names "未命名", as a list of DeptOption; any kind of failure returns null.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.DeptOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 部门选项（sysDeptList）：跳过 id 无效的项，空名称显示为“未命名”。*/
internal suspend fun TvLookApi.fetchDeptOptions(ctx: Context): List<DeptOption>? = withContext(Dispatchers.IO) {
    try {
        val root = post(ctx, "tv/look/sysDeptList") ?: return@withContext null
        if (root.optInt("code", -1) != 0) return@withContext null
        val arr = root.optJSONArray("data") ?: return@withContext null
        val out = ArrayList<DeptOption>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", -1)
            // The id defaults to -1 when absent, so missing, zero and negative ids are all
            // dropped; e.g. ids 3, 0 and a missing id give one option.
            if (id <= 0L) continue
            out.add(DeptOption(id, o.optString("name").ifEmpty { "未命名" }, o.optLong("number")))
        }
        return@withContext out
    } catch (_: Exception) {
        return@withContext null
    }
}
