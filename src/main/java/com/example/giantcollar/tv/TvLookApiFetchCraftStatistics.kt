/*
 * Fetches craft statistics from "tv/look/getCraftStatistics" on an IO thread and leaves all
 * response checks to TvLookApi.parseStatistics.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchCraftStatistics(ctx: Context): TvLookApi.DeptStatistics? =
    withContext(Dispatchers.IO) {
        try {
            val json = TvLookApi.post(ctx, "tv/look/getCraftStatistics") ?: return@withContext null
            TvLookApi.parseStatistics(json)
        } catch (_: Exception) {
            // Exceptions from the request or from parsing both end as null.
            null
        }
    }
