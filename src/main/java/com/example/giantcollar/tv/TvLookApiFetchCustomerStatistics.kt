/*
 * Fetches customer statistics from "tv/look/getUserStatistics" on an IO thread and returns
 * parseStatistics's result as the same DeptStatistics type used for crafts.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCustomerStatistics(ctx: Context): TvLookApi.DeptStatistics? =
    withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/getUserStatistics") ?: return@withContext null
            TvLookApi.parseStatistics(json)
        } catch (_: Exception) {
            // Exceptions from the request or from parsing both become null.
            null
        }
    }
