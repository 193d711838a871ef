/*
 * Reads one user's profile by id with a GET on the IO dispatcher and maps the data object into
 * SysUserInfo. A null reply, a non-zero or missing code, missing data or any exception gives null.
 */
package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取用户信息：GET tv/look/getSysUserInfo/{userId}
 * 读取 data 中的：id, account, nickName/name, deptName, roleName, phone, email
 */
internal suspend fun TvLookApi.fetchSysUserInfo(ctx: Context, userId: Long): TvLookApi.SysUserInfo? = withContext(Dispatchers.IO) {
    try {
        val json = get(ctx, "tv/look/getSysUserInfo/$userId") ?: return@withContext null
        if (json.optInt("code", -1) != 0) return@withContext null
        val data = json.optJSONObject("data") ?: return@withContext null
        // A blank nickName falls back to name, blank department and role names show "-", and a
        // missing id reads as 0.
        TvLookApi.SysUserInfo(
            id = data.optLong("id"),
            account = data.optString("account"),
            nickName = data.optString("nickName").ifBlank { data.optString("name") },
            deptName = data.optString("deptName").ifBlank { "-" },
            roleName = data.optString("roleName").ifBlank { "-" },
            phone = data.optString("phone"),
            email = data.optString("email")
        )
    } catch (_: Exception) {
        null
    }
}
