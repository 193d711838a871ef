package com.example.giantcollar.tv

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONObject

/**
 * stubs/server.py started by a test on a free port, serving a copy of stubs/data.json that the test
 * may change while it runs (the stub reads its data on every request). [close] stops it.
 */
class StubServer : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    private val data = File.createTempFile("stub-data", ".json").also { File("stubs/data.json").copyTo(it, true) }
    private val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--data", data.path)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val end = System.currentTimeMillis() + 10000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "stub server did not start" }
            Thread.sleep(50)
        }
    }

    /** Saves this server as the app's LAN address. */
    fun use(ctx: Context) = ServerConfig.saveLan(ctx, "127.0.0.1", port)

    /** Logs in as admin through tv/login and keeps the token as LoginActivity does. */
    fun login(ctx: Context) {
        val conn = URL("http://127.0.0.1:$port/tv/login").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"account":"admin","password":"123456"}""".toByteArray()) }
        val token = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getString("data")
        LoginManager.saveLogin(ctx, token, "admin", "123456", false)
    }

    /** Publishes [version] as the latest app version. */
    fun publish(version: String, force: Boolean) = data.writeText(data.readText()
        .replaceFirst(Regex("\"version\": \"[^\"]*\""), "\"version\": \"$version\"")
        .replaceFirst(Regex("\"force\": \\w+"), "\"force\": $force"))

    override fun close() {
        process.destroy()
        data.delete()
    }
}
