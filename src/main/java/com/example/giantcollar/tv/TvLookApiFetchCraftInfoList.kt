/*
 * Fetches the craft list from "tv/look/craftList" on an IO thread and maps each object in the
 * response's "data" array to a CraftInfo. A null result means a null reply, a code other than 0, a
 * missing array or an exception, so callers can tell failure from an empty list.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCraftInfoList(ctx: Context): List<TvLookApi.CraftInfo>? {
    return withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/craftList") ?: return@withContext null
            // A reply with no "code" reads as -1, so only an explicit 0 counts as success.
            if (json.optInt("code", -1) != 0) return@withContext null
            val arr = json.optJSONArray("data") ?: return@withContext null
            val list = mutableListOf<TvLookApi.CraftInfo>()
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped, and absent fields become empty
                // strings.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    TvLookApi.CraftInfo(
                        id = o.optString("id"),
                        code = o.optString("code"),
                        name = o.optString("name"),
                        abbreviations = o.optString("abbreviations")
                    )
                )
            }
            list
        } catch (_: Exception) {
            null
        }
    }
}
