/*
 * Downloads an image on the IO dispatcher and decodes it, yielding null if any step throws.
 */
package com.example.giantcollar.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** 蓝图 URL 拉取解码：失败返回 null */
suspend fun loadBlueprintBitmap(fullUrl: String): Bitmap? =
    withContext(Dispatchers.IO) {
        try {
            val conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
            }
            // decodeStream may also give null for undecodable bytes; use closes the stream either
            // way.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
    }
