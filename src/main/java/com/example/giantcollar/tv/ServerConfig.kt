/*
 * Stores the server address entered on the login screen, either as a LAN ip and port or as one
 * full online base URL, and turns raw user text into addresses the app can request. saveLan and
 * saveOnline each write the mode key alongside their address. getFullUrl, displayAddress and
 * modeLabel read that mode to pick which stored form to use, and getFullUrl and displayAddress
 * fall back to the LAN form when the online base is blank. parseOnlineAddress validates typed
 * input after normalizeAddressInput folds full-width characters, and testReachableUrl probes a URL
 * with a GET on the IO dispatcher.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存用户在登录页填写的服务器地址。
 *
 * - [MODE_LAN] 局域网：ip + port，内部拼成 `http://ip:port/`。
 * - [MODE_ONLINE] 线上：用户粘贴的完整 `http(s)://host[:port]/` 地址。
 */
object ServerConfig {

    private const val PREFS_NAME = "server_config"

    const val MODE_LAN: String = "lan"
    const val MODE_ONLINE = "online"

    const val SCHEME_HTTP = "http"
    const val SCHEME_HTTPS = "https"

    private const val KEY_MODE = "server_mode"
    private const val KEY_IP = "server_ip"
    private const val KEY_PORT = "server_port"
    private const val KEY_BASE = "server_base"

    private const val DEFAULT_PORT = 8058
    private const val DEFAULT_IP = ""

    const val BYPASS_NETWORK_CHECK: Boolean = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** @return [MODE_LAN] 或 [MODE_ONLINE] */
    fun getMode(ctx: Context): String =
        prefs(ctx).getString(KEY_MODE, MODE_LAN) ?: MODE_LAN

    fun getIp(ctx: Context): String =
        prefs(ctx).getString(KEY_IP, DEFAULT_IP) ?: DEFAULT_IP

    /**
     * Returns DEFAULT_PORT until saveLan has stored a port.
     */
    fun getPort(ctx: Context): Int = prefs(ctx).getInt(KEY_PORT, DEFAULT_PORT)

    /** 线上模式保存的完整 base，例如 `http://example.com:8058/` */
    fun getOnlineBase(ctx: Context): String =
        prefs(ctx).getString(KEY_BASE, "") ?: ""

    fun getFullUrl(ctx: Context): String {
        // The LAN form is built first so it can also serve as the fallback when online mode has a
        // blank base.
        val base = "http://${getIp(ctx)}:${getPort(ctx)}/"
        return if (getMode(ctx) == MODE_ONLINE) getOnlineBase(ctx).ifBlank { base } else base
    }

    /**
     * Same as saveLan, including switching the mode to LAN.
     */
    fun save(ctx: Context, ip: String, port: Int) = saveLan(ctx, ip, port)

    fun saveLan(ctx: Context, ip: String, port: Int) {
        prefs(ctx).edit()
            .putString(KEY_MODE, MODE_LAN)
            .putString(KEY_IP, ip)
            .putInt(KEY_PORT, port)
            .apply()
    }

    fun saveOnline(ctx: Context, baseUrl: String) {
        // Only folding and trimming happen here; no validation is done. For example, a pasted
        // "ａ。ｃｏｍ" is stored as "a.com/".
        val stripped = normalizeAddressInput(baseUrl).trim()
        prefs(ctx).edit()
            .putString(KEY_MODE, MODE_ONLINE)
            .putString(KEY_BASE, withTrailingSlash(stripped))
            .apply()
    }

    fun hasSaved(ctx: Context): Boolean {
        val p = prefs(ctx)
        // True once either save method has run. saveLan leaves any stored base in place, so both
        // keys can exist whatever the current mode.
        return p.contains(KEY_IP) || p.contains(KEY_BASE)
    }

    /** 状态栏 / 提示用的一行摘要 */
    fun displayAddress(ctx: Context): String =
        if (getMode(ctx) == MODE_ONLINE && getOnlineBase(ctx).isNotBlank()) {
            getOnlineBase(ctx)
        } else {
            "${getIp(ctx)}:${getPort(ctx)}"
        }

    fun modeLabel(ctx: Context): String =
        if (getMode(ctx) == MODE_ONLINE) "线上（域名）" else ""

    private fun withTrailingSlash(url: String): String =
        if (url.endsWith("/")) url else "$url/"

    /**
     * 把地址输入框里常见的全角字符折叠成 ASCII，避免用户从中文键盘打点/冒号/斜杠时
     * 解析失败。覆盖：
     * - 全角 ASCII （`！`-`～`，FF01-FF5E 减 0xFEE0）
     * - 中文句号 `。` → `.`；日文半角句号 `｡` → `.`；中文顿号 `、` → `,`
     * - 智能引号、零宽空格 / BOM 等不可见字符直接删除
     */
    fun normalizeAddressInput(raw: String): String {
        if (raw.isEmpty()) return raw
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            when {
                ch == '\u3000' -> sb.append(' ')             // 全角空格
                ch == '\u3002' || ch == '\uFF61' -> sb.append('.') // 中/日句号
                ch == '\u3001' -> sb.append(',')             // 中文顿号
                ch == '\u2018' || ch == '\u2019' || ch == '\u201C' || ch == '\u201D' -> { /* 智能引号丢弃 */ }
                ch == '\u200B' || ch == '\u200C' || ch == '\u200D' || ch == '\uFEFF' -> { /* 零宽字符丢弃 */ }
                // Example: 'Ａ' (U+FF21) minus 0xFEE0 gives U+0041, 'A'.
                ch.code in 0xFF01..0xFF5E -> sb.append((ch.code - 0xFEE0).toChar()) // 全角 ASCII
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * 把用户输入规一化为带 scheme 的 URL：
     * - [hostInput] 容忍 `//` 开头、大小写不同的 scheme（"HTTPS://..."）。
     * - [hostInput] 支持 `host`、`host:port`、`host:port/path`、`host/path`。
     * - 中文输入法下打出的全角字符先经 [normalizeAddressInput] 折叠。
     *
     * 返回 null 表示地址无效。
     */
    fun parseOnlineAddress(schemeInput: String, hostInput: String): OnlineAddress? {
        val scheme = if (schemeInput == SCHEME_HTTPS) SCHEME_HTTPS else SCHEME_HTTP
        // All whitespace is removed, including inside the text, so "a .com" becomes "a.com".
        val input = normalizeAddressInput(hostInput).replace(Regex("\\s+"), "").trim(*charArrayOf())
        if (input.isEmpty()) return null
        // The lowercase copy is used only for prefix tests; body is sliced from the original
        // input, so the host keeps its case.
        val lower = input.lowercase()
        // 注意：输入里已带 http/https 时直接改写开关，避免用户输了 https 却被锁定 http
        val finalScheme: String
        val body: String
        when {
            lower.startsWith("https://") -> {
                finalScheme = SCHEME_HTTPS
                body = input.substring("https://".length)
            }
            lower.startsWith("http://") -> {
                finalScheme = SCHEME_HTTP
                body = input.substring("http://".length)
            }
            // A scheme-relative "//host" keeps the scheme chosen by the toggle.
            lower.startsWith("//") -> {
                finalScheme = scheme
                body = input.substring(2)
            }
            else -> {
                finalScheme = scheme
                body = input
            }
        }
        val safeBody = body.trim(*charArrayOf())
        if (safeBody.isEmpty()) return null

        // The first slash splits host from path; "a.com:8080/api" gives hostPart "a.com:8080" and
        // pathPart "/api".
        val slashIdx = safeBody.indexOf('/')
        val hostPart = if (slashIdx >= 0) safeBody.substring(0, slashIdx) else safeBody
        val pathPart = if (slashIdx >= 0) safeBody.substring(slashIdx) else ""
        if (hostPart.isEmpty()) return null
        // The last colon is taken as the port separator; any colon left in hostOnly is rejected
        // below.
        val colonIdx = hostPart.lastIndexOf(':')
        val hostOnly: String
        val portExplicit: Int
        if (colonIdx >= 0) {
            hostOnly = hostPart.substring(0, colonIdx)
            val portStr = hostPart.substring(colonIdx + 1)
            // 端口必须是纯数字（防止 "host:abc" 被悄悄丢弃）
            if (portStr.isEmpty() || portStr.any { !it.isDigit() }) return null
            // toIntOrNull returns null for digit strings too long for an Int, such as
            // "99999999999".
            val pNum = portStr.toIntOrNull() ?: return null
            // Port 0 is rejected, which lets 0 mean "no port given" further down.
            if (pNum !in 1..65535) return null
            portExplicit = pNum
        } else {
            hostOnly = hostPart
            portExplicit = 0
        }
        if (hostOnly.contains(':')) return null // IPv6 暂不支持
        // 校验 host：IPv4 各段须在 0-255，否则按主机名校验
        if (!isValidHost(hostOnly)) return null
        if (pathPart.isNotEmpty() && !PATH_RE.matches(pathPart)) return null
        // Without an explicit port, no suffix is added and the scheme's default port applies.
        val portSuffix = if (portExplicit > 0) ":$portExplicit" else ""
        val url = "$finalScheme://$hostOnly$portSuffix$pathPart"
        return OnlineAddress(finalScheme, withTrailingSlash(url))
    }

    data class OnlineAddress(val scheme: String, val url: String) {
        val inputBody: String get() = url.substringAfter("://").trimEnd(*charArrayOf())
    }

    private val IPV4_RE = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")
    /**
     * Labels are up to 63 characters, and the last label must begin with a letter, so a dotted
     * all-numeric string such as "1.2.3" fails.
     */
    private val HOSTNAME_RE = Regex("(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
    /**
     * A path must start with '/' and use only these characters.
     */
    private val PATH_RE = Regex("/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*")

    private fun isValidHost(host: String): Boolean {
        // 253 characters is the overall limit checked before either pattern.
        if (host.isEmpty() || host.length > 253) return false
        val m = IPV4_RE.matchEntire(host)
        if (m != null) {
            for (i in 1..4) {
                val n = m.groupValues[i].toInt()
                if (n !in 0..255) return false
            }
            return true
        }
        return HOSTNAME_RE.matches(host)
    }

    /** 有已连接的活动网络，或 Wi-Fi 已连接时返回 true。 */
    fun isWifiConnected(ctx: Context): Boolean {
        // 两条路径任一命中即认定为已连接。
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            // Any connected active network counts, not only Wi-Fi.
            val info = cm.activeNetworkInfo
            if (info != null && info.isConnected) {
                return true
            }
        }
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm != null && wm.isWifiEnabled) {
            // networkId == -1 表示未真正连接。
            val ci = wm.connectionInfo
            if (ci == null || ci.networkId != -1) return true
        }
        return false
    }

    /** 以当前已保存地址做一次轻量 GET 探测。 */
    suspend fun testReachable(ctx: Context): Boolean = testReachableUrl(getFullUrl(ctx))

    /** 对任意 URL 做轻量 GET 探测（非 2xx/3xx 视为失败）。 */
    suspend fun testReachableUrl(urlText: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // A malformed URL or one that does not open an HttpURLConnection throws and yields
            // false.
            val conn = URL(urlText).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            // Reading responseCode sends the request; with redirects followed, the final status is
            // the one checked. The finally block disconnects even when reading the code throws.
            try { conn.responseCode in 200..399 } finally { conn.disconnect() }
        } catch (_: Exception) {
            false
        }
    }
}
