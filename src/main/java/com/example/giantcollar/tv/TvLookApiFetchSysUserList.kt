/*
 * Posts an optional department filter to the user list endpoint on the IO dispatcher and maps each
 * object in the data array to a SysUserRow of order and report counts. A null reply, a non-zero or
 * missing code, an absent data array or any exception gives null, and array entries that are not
 * objects are skipped.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 查询人员信息列表：POST tv/look/getSysUserList
 * code 非 0 或无 data 数组时返回 null。
 */
internal suspend fun TvLookApi.fetchSysUserList(ctx: Context, deptId: Long?): List<TvLookApi.SysUserRow>? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
        // Without a department, the empty object is still sent as the body.
        if (deptId != null) body.put("deptId", deptId)
        val json = post(ctx, "tv/look/getSysUserList", body) ?: return@withContext null
        if (json.optInt("code", -1) != 0) return@withContext null
        val arr = json.optJSONArray("data") ?: return@withContext null
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // These fallbacks use ifEmpty, so a name made only of spaces is kept rather than
            // replaced. Numeric fields missing from an entry read as 0, and reportNum is the only
            // one read as a Double.
            TvLookApi.SysUserRow(
                id = o.optLong("id"),
                account = o.optString("account"),
                nickName = o.optString("nickName").ifEmpty { o.optString("name") },
                deptName = o.optString("deptName").ifEmpty { "-" },
                roleName = o.optString("roleName").ifEmpty { "-" },
                waitOrderNum = o.optLong("waitOrderNum"),
                waitOrderProductNum = o.optLong("waitOrderProductNum"),
                waitOrderProductSum = o.optLong("waitOrderProductSum"),
                producingOrderNum = o.optLong("producingOrderNum"),
                producingOrderProductNum = o.optLong("producingOrderProductNum"),
                producingOrderProductSum = o.optLong("producingOrderProductSum"),
                doneOrderNum = o.optLong("doneOrderNum"),
                doneOrderProductNum = o.optLong("doneOrderProductNum"),
                doneOrderProductSum = o.optLong("doneOrderProductSum"),
                testingToboOrderNum = o.optLong("testingToboOrderNum"),
                deliverToboOrderNum = o.optLong("deliverToboOrderNum"),
                reportItemNum = o.optLong("reportItemNum"),
                reportNum = o.optDouble("reportNum", 0.0),
                reportOrderNum = o.optLong("reportOrderNum")
            )
        }
    } catch (_: Exception) {
        null
    }
}
