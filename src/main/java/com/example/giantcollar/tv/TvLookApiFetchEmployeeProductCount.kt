/*
 * Builds the request body with employeeLookBody from the user id and day type, posts it to the
 * product count endpoint, and copies the data object's counters into a LookCount through num. It
 * runs on the IO dispatcher. It returns null for a null response, a code other than 0 (a missing
 * code counts as -1), a missing data object or any exception.
 */
package com.example.giantcollar.tv

import android.content.Context
import com.example.giantcollar.tv.TvLookApi.LookCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 员工订单数量（getProductCount）：today / before / future 等。*/
internal suspend fun TvLookApi.fetchEmployeeProductCount(
    ctx: Context, userId: Long, dayType: String?,
): LookCount? = withContext(Dispatchers.IO) {
    try {
        val root = post(ctx, "tv/look/getProductCount", employeeLookBody(userId, dayType)) ?: return@withContext null
        if (root.optInt("code", -1) != 0) return@withContext null
        val d = root.optJSONObject("data") ?: return@withContext null
        // Each counter is read by num from the data object under its own key; the keys come in
        // Count/Num pairs for the today, before, future, tobo, middle, produce, testing and
        // deliver groups, while productNum and totalNum stand alone.
        return@withContext LookCount(
            todayProductCount = num(d, "todayProductCount"), todayProductNum = num(d, "todayProductNum"),
            beforeProductCount = num(d, "beforeProductCount"), beforeProductNum = num(d, "beforeProductNum"),
            futureProductCount = num(d, "futureProductCount"), futureProductNum = num(d, "futureProductNum"),
            productToboCount = num(d, "productToboCount"), productToboNum = num(d, "productToboNum"),
            productMiddleCount = num(d, "productMiddleCount"), productMiddleNum = num(d, "productMiddleNum"),
            productNum = num(d, "productNum"),
            produceCount = num(d, "produceCount"), produceNum = num(d, "produceNum"),
            totalNum = num(d, "totalNum"),
            testingToboCount = num(d, "testingToboCount"), testingToboNum = num(d, "testingToboNum"),
            deliverToboCount = num(d, "deliverToboCount"), deliverToboNum = num(d, "deliverToboNum"),
        )
    } catch (_: Exception) {
        return@withContext null
    }
}
