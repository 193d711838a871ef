/*
 * Fetches per-craft order counts from "tv/look/getCraftList" on an IO thread and turns each object
 * in the "data" array into a CraftRow. The steps run in order: post, require a code of 0, read the
 * array, then map the objects. Any failed step, including an exception while parsing, yields null
 * instead of a list.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCraftList(ctx: Context): List<TvLookApi.CraftRow>? {
    return withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/getCraftList") ?: return@withContext null
            // A missing "code" reads as -1 and is rejected like any other nonzero code.
            if (json.optInt("code", -1) != 0) return@withContext null
            val arr = json.optJSONArray("data") ?: return@withContext null
            val list = mutableListOf<TvLookApi.CraftRow>()
            for (i in 0 until arr.length()) {
                // Non-object entries are dropped without error, so the list can be shorter than
                // the array.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    TvLookApi.CraftRow(
                        id = o.optString("id"),
                        code = o.optString("code"),
                        name = o.optString("name"),
                        abbreviations = o.optString("abbreviations"),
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
                        deliverToboOrderNum  = o.optLong("deliverToboOrderNum")
                    )
                )
            }
            // An empty "data" array gives an empty list, not null.
            list
        } catch (_: Exception) {
            null
        }
    }
}
