/*
 * Posts with no body to the department list endpoint and turns each object in the data array into
 * a DeptRow of per-department order counts. It runs on the IO dispatcher. It returns null for a
 * null response, a non-zero or missing code, a missing data array or any exception; otherwise it
 * returns a list, which may be empty.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.DeptRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 部门列表（getSysDeptList）：返回各部门数据。*/
internal suspend fun TvLookApi.fetchDeptList(ctx: Context): List<DeptRow>? = withContext(Dispatchers.IO) {
    try {
        val root = post(ctx, "tv/look/getSysDeptList") ?: return@withContext null
        // A missing code defaults to -1 and counts as failure.
        if (root.optInt("code", -1) != 0) return@withContext null
        val arr = root.optJSONArray("data") ?: return@withContext null
        val out = ArrayList<DeptRow>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the output can be shorter than arr;
            // e.g. [{...}, 5, {...}] yields two rows.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                DeptRow(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    newNumber = o.optLong("newNumber"),
                    number = o.optLong("number"),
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
                )
            )
        }
        return@withContext out
    } catch (_: Exception) {
        return@withContext null
    }
}
