/*
 * Fetches the board's product detail rows for one status on the IO dispatcher. The path segment
 * comes from lookListPath and the filters from lookQueryBody, and each JSON object in data becomes
 * a ProductRow.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询看板产品明细列表：POST tv/look/{lookListPath(status)}。
 * code 非 0 时返回 null，无 data 数组时返回空列表。
 */
internal suspend fun TvLookApi.fetchProductList(
    ctx: Context,
    status: Int,
    customer: Long?,
    craft: Long?,
    day: Int?,
    deptId: Long?,
    timeType: Int?
): List<TvLookApi.ProductRow>? = withContext(Dispatchers.IO) {
    try {
        val json = post(ctx, "tv/look/${lookListPath(status)}", lookQueryBody(
            customer = customer,
            craft = craft,
            day = day,
            deptId = deptId,
            timeType = timeType
        )) ?: return@withContext null
        // A missing code reads as -1, so a reply without one fails the same way as any non-zero
        // code.
        if (json.optInt("code", -1) != 0) return@withContext null
        // A successful reply without a data array gives an empty list, not null, unlike the user
        // list.
        val arr = json.optJSONArray("data") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Non-object entries were skipped above, and missing string fields become empty
            // strings. craftName is the first non-blank of routingVersion, craftName,
            // craftConfigName and craftGroup; for example, a blank routingVersion with craftName
            // "A" gives "A".
            TvLookApi.ProductRow(
                ouserReferred = o.optString("ouserReferred"),
                referredAdd = o.optString("referredAdd"),
                code = o.optString("code"),
                name = o.optString("name"),
                figureNumber = o.optString("figureNumber"),
                num = numInt(o, "num"),
                produceToboNum = numInt(o, "produceToboNum"),
                produceNum = numInt(o, "produceNum"),
                testingTobeNum = numInt(o, "testingTobeNum"),
                deliverWaitNum = numInt(o, "deliverWaitNum"),
                unit = o.optString("unit"),
                craftName = o.optString("routingVersion").ifBlank { o.optString("craftName").ifBlank { o.optString("craftConfigName").ifBlank { o.optString("craftGroup") } } },
                deliverDate = o.optString("deliverDate")
            )
        }
    } catch (_: Exception) {
        null
    }
}
