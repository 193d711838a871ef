package com.example.giantcollar.tv

import android.content.Context

/**
 * Returns null on a failed post, a non-zero code, missing data or records, or any exception. An
 * empty records array gives an empty page, not null.
 */
internal suspend fun fetchEmployeeProductListBody(
    ctx: Context,
    current: Long,
    size: Long,
    userId: Long,
    dayType: String
): TvLookApi.ProductPage? {
    return try {
        // current and size are put after the shared employee body is built, so they replace any
        // keys of the same name it already holds.
        val body = TvLookApi.employeeLookBody(userId, dayType).apply {
            put("current", current)
            put("size", size)
        }
        val r = TvLookApi.post(ctx, "tv/look/getProductList", body) ?: return null
        if (r.optInt("code", -1) != 0) return null
        val d = r.optJSONObject("data") ?: return null
        val arr = d.optJSONArray("records") ?: return null
        val out = mutableListOf<TvLookApi.ProductRow>()
        for (i in 0 until arr.length()) {
            // Records that are not objects are skipped, so out can hold fewer rows than the page
            // size.
            val it = arr.optJSONObject(i) ?: continue
            out.add(
                TvLookApi.ProductRow(
                    ouserReferred = it.optString("ouserReferred"),
                    referredAdd = it.optString("referredAdd"),
                    code = it.optString("code"),
                    name = it.optString("name"),
                    figureNumber = it.optString("figureNumber"),
                    num = TvLookApi.numInt(it, "num"),
                    produceToboNum = TvLookApi.numInt(it, "produceToboNum"),
                    produceNum = TvLookApi.numInt(it, "produceNum"),
                    testingTobeNum = TvLookApi.numInt(it, "testingTobeNum"),
                    deliverWaitNum = TvLookApi.numInt(it, "deliverWaitNum"),
                    unit = it.optString("unit"),
                    craftName = it.optString("routingVersion").ifBlank {
                        // Takes the first non-blank of routingVersion, craftName, craftConfigName
                        // and craftGroup. If all are blank, craftGroup's value is kept, which may
                        // be empty.
                        it.optString("craftName").ifBlank {
                            it.optString("craftConfigName").ifBlank { it.optString("craftGroup") }
                        }
                    },
                    deliverDate = it.optString("deliverDate"),
                    productId = it.optLong("productId")
                )
            )
        }
        TvLookApi.ProductPage(out, TvLookApi.num(d, "total"), TvLookApi.num(d, "pages"))
    } catch (_: Exception) {
        null
    }
}
