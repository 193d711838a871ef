/*
 * Fetches one product's craft detail by posting to an endpoint keyed by the product id, then turns
 * the reply's data object into a ProductCraftDetail with its list of craft steps. A missing reply,
 * a non-zero code, an absent data object or any thrown exception gives null, so callers get either
 * a full result or nothing.
 */
package com.example.giantcollar.tv

import android.content.Context

internal suspend fun fetchEmployeeProductCraftDetailImpl(ctx: Context, productId: Long): TvLookApi.ProductCraftDetail? {
    return try {
        val json = TvLookApi.post(ctx, "tv/look/getProductCraft/$productId") ?: return null
        if (json.optInt("code", -1) != 0) return null
        val d = json.optJSONObject("data") ?: return null
        val list = mutableListOf<TvLookApi.CraftEntity>()
        // Steps are read under either of two keys, with craftEntityList preferred; when both are
        // absent the detail is still built, with an empty craft list.
        val arr = d.optJSONArray("craftEntityList") ?: d.optJSONArray("craftList")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    TvLookApi.CraftEntity(
                        craftName = o.optString("craftName"),
                        state = TvLookApi.numInt(o, "state"),
                        staff = o.optLong("staff")
                    )
                )
            }
        }
        TvLookApi.ProductCraftDetail(
            productId = d.optLong("productId"),
            code = d.optString("code"),
            name = d.optString("name"),
            figureNumber = d.optString("figureNumber"),
            num = TvLookApi.numInt(d, "num"),
            produceToboNum = TvLookApi.numInt(d, "produceToboNum"),
            unit = d.optString("unit").ifBlank { "件" },
            statusstr = d.optString("statusstr"),
            routingVersion = d.optString("routingVersion"),
            blueprint = d.optString("blueprint"),
            craftList = list
        )
    } catch (_: Exception) {
        null
    }
}
