/*
 * Fetches per-customer order counts from "tv/look/getUserList" on an IO thread and builds one
 * CustomerRow per object in the "data" array. Beside the id and the wait, producing and done
 * counts, each row carries extra count and num fields for the testing and deliver stages. Null
 * marks any failed step: a null reply, a code other than 0, no array, or a thrown exception.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCustomerList(ctx: Context): List<TvLookApi.CustomerRow>? {
    return withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/getUserList") ?: return@withContext null
            // A missing "code" reads as -1, so the check fails unless the server sent 0.
            if (json.optInt("code", -1) != 0) return@withContext null
            val arr = json.optJSONArray("data") ?: return@withContext null
            val list = mutableListOf<TvLookApi.CustomerRow>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so list positions may not match array indices.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    TvLookApi.CustomerRow(
                        id = o.optString("id"),
                        waitOrderNum         = o.optLong("waitOrderNum"),
                        waitOrderProductNum  = o.optLong("waitOrderProductNum"),
                        waitOrderProductSum  = o.optLong("waitOrderProductSum"),
                        producingOrderNum        = o.optLong("producingOrderNum"),
                        producingOrderProductNum = o.optLong("producingOrderProductNum"),
                        producingOrderProductSum = o.optLong("producingOrderProductSum"),
                        doneOrderNum        = o.optLong("doneOrderNum"),
                        doneOrderProductNum = o.optLong("doneOrderProductNum"),
                        doneOrderProductSum = o.optLong("doneOrderProductSum"),
                        testingToboOrderNum  = o.optLong("testingToboOrderNum"),
                        testingToboCount     = o.optLong("testingToboCount"),
                        testingToboNum       = o.optLong("testingToboNum"),
                        deliverToboOrderNum  = o.optLong("deliverToboOrderNum"),
                        deliverToboCount     = o.optLong("deliverToboCount"),
                        deliverToboNum       = o.optLong("deliverToboNum")
                    )
                )
            }
            // An empty "data" array yields an empty list.
            list
        } catch (_: Exception) {
            null
        }
    }
}
