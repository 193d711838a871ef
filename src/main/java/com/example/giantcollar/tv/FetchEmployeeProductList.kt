/*
 * Loads one page of a user's product list for a day type and maps each record into a ProductRow,
 * returned with the page's total and page count. The request body starts from employeeLookBody and
 * gains the paging fields. The reply must carry code 0, a data object and a records array, or the
 * result is null, as it is on any exception.
 */
package com.example.giantcollar.tv

import android.content.Context

internal suspend fun fetchEmployeeProductListBody(
    ctx: Context,
    current: Long,
    size: Long,
    userId: Long,
    dayType: String
): TvLookApi.ProductPage? {
    return try {
        val body = TvLookApi.employeeLookBody(userId, dayType).apply {
            put("current", current)
            put("size", size)
        }
        val json = TvLookApi.post(ctx, "tv/look/getProductList", body) ?: return null
        if (json.optInt("code", -1) != 0) return null
        val d = json.optJSONObject("data") ?: return null
        // A missing records array fails the whole page rather than giving an empty list.
        val arr = d.optJSONArray("records") ?: return null
        val out = mutableListOf<TvLookApi.ProductRow>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                TvLookApi.ProductRow(
                    ouserReferred = o.optString("ouserReferred"),
                    referredAdd = o.optString("referredAdd"),
                    code = o.optString("code"),
                    name = o.optString("name"),
                    figureNumber = o.optString("figureNumber"),
                    num = TvLookApi.numInt(o, "num"),
                    produceToboNum = TvLookApi.numInt(o, "produceToboNum"),
                    produceNum = TvLookApi.numInt(o, "produceNum"),
                    testingTobeNum = TvLookApi.numInt(o, "testingTobeNum"),
                    deliverWaitNum = TvLookApi.numInt(o, "deliverWaitNum"),
                    unit = o.optString("unit"),
                    craftName = o.optString("routingVersion").ifBlank {
                        // The craft label is the first non-blank of routingVersion, craftName,
                        // craftConfigName and craftGroup, checked in that order; for example, a
                        // row with a blank routingVersion and craftName set to "Weld" shows
                        // "Weld".
                        o.optString("craftName").ifBlank {
                            o.optString("craftConfigName").ifBlank { o.optString("craftGroup") }
                        }
                    },
                    deliverDate = o.optString("deliverDate"),
                    productId = o.optLong("productId")
                )
            )
        }
        TvLookApi.ProductPage(out, TvLookApi.num(d, "total"), TvLookApi.num(d, "pages"))
    } catch (_: Exception) {
        null
    }
}
