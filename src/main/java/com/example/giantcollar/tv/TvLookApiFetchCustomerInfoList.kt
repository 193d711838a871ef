/*
 * Fetches customer info from "tv/look/userList" on an IO thread and maps each object in the "data"
 * array to a CustomerInfo made only of string fields. Null stands for any failure: no reply, a
 * code other than 0, a missing array or an exception.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCustomerInfoList(ctx: Context): List<TvLookApi.CustomerInfo>? {
    return withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/userList") ?: return@withContext null
            if (json.optInt("code", -1) != 0) return@withContext null
            val arr = json.optJSONArray("data") ?: return@withContext null
            val list = mutableListOf<TvLookApi.CustomerInfo>()
            for (i in 0 until arr.length()) {
                // Non-object elements are skipped, and absent fields come through as empty
                // strings.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    TvLookApi.CustomerInfo(
                        id = o.optString("id"),
                        referred = o.optString("referred"),
                        referredAdd = o.optString("referredAdd"),
                        contactName = o.optString("contactName"),
                        corporation = o.optString("corporation")
                    )
                )
            }
            list
        } catch (_: Exception) {
            null
        }
    }
}
