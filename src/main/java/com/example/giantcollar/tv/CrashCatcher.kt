/*
 * Records uncaught exceptions to a text file in the app's files directory, and lets callers read
 * or delete that record later. install wraps whatever default handler existed, so the report is
 * written first and the previous handler still runs afterwards. readLastCrash and clear reach the
 * same file through crashFile.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局未捕获异常收集器。
 *
 * 用法：
 *   CrashCatcher.install(applicationContext)
 *
 * 装完之后任何线程抛出的未捕获异常都会写到应用 filesDir 下的 last_crash.txt，
 * 然后再交给原来的 handler 处理。
 */
object CrashCatcher {

    private const val TAG = "CrashCatcher"
    const val FILE_NAME = "last_crash.txt"

    fun crashFile(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    fun install(ctx: Context) {
        // The handler holds the application context rather than the context passed in.
        val appCtx = ctx.applicationContext
        // Captured before replacing, so the new handler can chain to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                pw.println("=== 崩溃时间 ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())} ===")
                pw.println("设备: ${Build.BRAND} ${Build.MODEL}")
                pw.println("系统: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                pw.println("应用版本: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                pw.println("崩溃线程: ${t.name}")
                pw.println()
                e.printStackTrace(pw)
                pw.flush()
                // writeText overwrites the file, so only the most recent crash is kept.
                crashFile(appCtx).writeText(sw.toString())
                Log.e(TAG, "崩溃信息已写入 ${crashFile(appCtx).absolutePath}", e)
            } catch (_: Exception) {
                // 写不进去也不要让它把 handler 自己搞崩
            }
            // 把事交回原始 handler；没有的话直接杀进程
            previous?.uncaughtException(t, e) ?: android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /** 读上次崩溃信息；没有就返回 null */
    fun readLastCrash(ctx: Context): String? {
        val f = crashFile(ctx)
        if (!f.exists()) return null
        // A read failure or a blank file counts as no crash.
        return runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** 删除崩溃记录文件 */
    fun clear(ctx: Context) {
        runCatching { crashFile(ctx).delete() }
    }
}
