/*
 * Robolectric tests of rules the screens depend on, with the application standing in as Context.
 * They cover online address parsing, both accepting and rejecting, and folding of IME-typed
 * characters. They cover how saved LAN and online addresses come back as full URLs and display
 * text, and the per-panel store of the last board. They also cover numeric, part-by-part version
 * comparison.
 */
package com.example.giantcollar.tv

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the existing screens rest on: server address, last board, version order. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    @Test
    fun onlineAddressAcceptsHostPortPathAndScheme() {
        mapOf(
            ("http" to "example.com") to "http://example.com/",
            ("https" to "example.com:8443") to "https://example.com:8443/",
            ("http" to "server.example:8443/api/v1") to "http://server.example:8443/api/v1/",
            ("http" to "192.168.1.10:8058") to "http://192.168.1.10:8058/",
            ("http" to "localhost") to "http://localhost/",
            ("http" to "HTTPS://Example.com/api") to "https://Example.com/api/",
            ("https" to "http://a-b.example.cn/") to "http://a-b.example.cn/",
            ("https" to "//host:1") to "https://host:1/",
            // full-width characters typed with a Chinese IME are folded first
            ("http" to "１２７。０。０。１：８０５８／ａｐｉ") to "http://127.0.0.1:8058/api/",
            // spaces typed around the address are dropped
            ("http" to " 127.0.0.1:8058 ") to "http://127.0.0.1:8058/",
        ).forEach { (input, url) ->
            val parsed = ServerConfig.parseOnlineAddress(input.first, input.second)
            assertEquals("$input", url, parsed?.url)
            // The expected scheme is the part of the expected URL before its first colon.
            assertEquals("$input", url.substringBefore(':'), parsed?.scheme)
        }
    }

    @Test
    fun onlineAddressRejectsBadPortsAndHosts() {
        // Rejected are port 0 and 65536, a non-digit or empty port, an empty or missing host, an
        // IPv4 part over 255 or five parts, an underscore, a leading hyphen, an empty label, a
        // bracketed IPv6 host and a query string. The input is the failure message.
        listOf(
            "example.com:0", "example.com:65536", "example.com:80a", "example.com:", "",
            "https://", "256.1.1.1", "1.2.3.4.5", "bad_host.com", "-bad.com", "a..b", ":8080",
            "[::1]:80", "example.com/?q=1",
        ).forEach { assertNull(it, ServerConfig.parseOnlineAddress("http", it)) }
    }

    @Test
    fun addressesAreNormalisedAndSaved() {
        // Full-width letters, dot, colon and slash fold to ASCII.
        assertEquals("example.com:80/", ServerConfig.normalizeAddressInput("ｅｘａｍｐｌｅ．ｃｏｍ：８０／"))
        // Curly quotes and the zero-width space are dropped. The ideographic full stop becomes '.'
        // and the enumeration comma becomes ','.
        assertEquals("a.b,c", ServerConfig.normalizeAddressInput("“a\u200B。b、c”"))
        // saveOnline folds full-width letters too, and the trailing slash is added.
        ServerConfig.saveOnline(app, "https://ｅｘａｍｐｌｅ.com:8443")
        assertEquals(ServerConfig.MODE_ONLINE, ServerConfig.getMode(app))
        assertEquals("https://example.com:8443/", ServerConfig.getFullUrl(app))
        ServerConfig.saveLan(app, "10.0.0.2", 9000)
        assertEquals("http://10.0.0.2:9000/", ServerConfig.getFullUrl(app))
        assertEquals("10.0.0.2:9000", ServerConfig.displayAddress(app))
    }

    @Test
    fun lastBoardIsSavedAndLoadedPerPanel() {
        val board = LastBoardStore.LastBoard("部门看板", "custom", intArrayOf(1, 3), intArrayOf(2, 4, 6), intArrayOf(5))
        LastBoardStore.save(app, "dept", board)
        // The loaded board has new arrays, so this passes only if LastBoard's equals compares
        // array contents; a data class compares array references.
        assertEquals(board, LastBoardStore.load(app, "dept"))
        // Boards are keyed by panel, so one saved under "dept" is not found under "company".
        assertNull(LastBoardStore.load(app, "company"))
        // empty head or table is never saved; a board of another type is never restored
        LastBoardStore.save(app, "company", board.copy(head = intArrayOf()))
        assertNull(LastBoardStore.load(app, "company"))
        LastBoardStore.save(app, "company", board.copy(type = "producing"))
        assertNull(LastBoardStore.load(app, "company"))
        // charts may be empty
        LastBoardStore.save(app, "company", board.copy(charts = intArrayOf()))
        // Charts alone may be empty and still round-trip.
        assertArrayEquals(intArrayOf(), LastBoardStore.load(app, "company")!!.charts)
    }

    @Test
    fun versionsCompareByNumberPerPart() {
        assertTrue(VersionApi.compare("1.8", "1.7") > 0)
        // Parts compare as numbers, not text: 10 > 9.
        assertTrue(VersionApi.compare("1.10", "1.9") > 0)
        assertTrue(VersionApi.compare("1.7.1", "1.7") > 0)
        // An empty version sorts lowest. A leading v, surrounding spaces and trailing zero parts
        // are ignored, and a non-numeric part counts as 0.
        assertTrue(VersionApi.compare("", "1.7") < 0)
        assertTrue(VersionApi.compare("1.6.9", "1.7") < 0)
        assertEquals(0, VersionApi.compare("v1.7", "1.7"))
        assertEquals(0, VersionApi.compare("1.7.0", " 1.7 "))
        assertEquals(0, VersionApi.compare("1.x", "1.0"))
    }
}
