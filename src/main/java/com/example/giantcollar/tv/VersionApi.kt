package com.example.giantcollar.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Latest app version published by the server: GET tv/version. */
object VersionApi {

    data class Info(val version: String, val url: String, val content: String, val force: Boolean)

    /** Returns null when the server can't be reached or answers without a version. */
    suspend fun fetch(ctx: Context): Info? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(ServerConfig.getFullUrl(ctx) + "tv/version").openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            LoginManager.getToken(ctx)?.let { conn.setRequestProperty("Authorization", it) }
            val text = try {
                if (conn.responseCode !in 200..299) return@withContext null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) != 0) return@withContext null
            val d = json.optJSONObject("data") ?: return@withContext null
            val version = d.optString("version").trim()
            if (version.isEmpty()) return@withContext null
            Info(version, d.optString("url"), d.optString("content"), d.optBoolean("force"))
        } catch (_: Exception) {
            null
        }
    }

    /** Compares dotted version numbers part by part; missing or non-numeric parts count as 0. */
    fun compare(a: String, b: String): Int {
        val pa = a.trim().removePrefix("v").split('.')
        val pb = b.trim().removePrefix("v").split('.')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
