/*
 * An Android TV activity that collects a server address before the app continues, either as four
 * IPv4 segments plus a port (LAN, always http) or as an online address with http or https.
 * onCreate binds views, applies the stored theme, shows any recorded crash, then checks Wi-Fi.
 * Without Wi-Fi only the no-Wi-Fi group is shown. With Wi-Fi the saved settings are loaded and,
 * when a saved config exists and the launch intent lacks a true EXTRA_FROM_MAIN, a background
 * reachability test can go straight to SplashActivity. Text watchers normalize input, move focus
 * and refresh the online preview, while the enter button validates, tests the built base URL, and
 * saves it only after a successful test. The fields mode, scheme, dark and connected drive every
 * styling method, so they must be updated before updateModeUi, styleSegments or applyTheme runs.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.example.giantcollar.tv.widget.TechBgView

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前置网络配置页
 *
 * 支持两种模式：
 * - 局域网：IP(4段) + 端口 → http
 * - 线上地址：http/https + 完整 Base 地址
 */
class NetworkConfigActivity : BaseActivity() {

    companion object {
        /**
         * When this intent extra is true, checkWifiAndProceed skips the automatic reachability
         * test, so the user stays on this page to edit the address even if a saved one works.
         */
        const val EXTRA_FROM_MAIN = "extra_from_main"
    }

    // ── 控件 ──────────────────────────────────────────────────────
    private lateinit var etIp1: EditText
    private lateinit var etIp2: EditText
    private lateinit var etIp3: EditText
    private lateinit var etIp4: EditText
    private lateinit var etPort: EditText
    private lateinit var btnHttp: Button
    private lateinit var btnHttps: Button
    private lateinit var etHost: EditText
    private lateinit var tvUrlPreview: TextView
    private lateinit var btnModeLan: Button
    private lateinit var btnModeOnline: Button
    private lateinit var layoutLanEditor: LinearLayout
    private lateinit var layoutOnlineEditor: LinearLayout
    private lateinit var tvServerHint: TextView
    private lateinit var tvWifiStatus: TextView
    private lateinit var tvResult: TextView
    private lateinit var btnEnter: Button
    private lateinit var groupConnected: Group
    private lateinit var groupNoWifi: Group
    private lateinit var rootNet: View
    private lateinit var techBg: TechBgView
    private lateinit var btnTheme: LinearLayout
    private lateinit var ivThemeIcon: ImageView

    // ── 状态 ──────────────────────────────────────────────────────
    private var mode = ServerConfig.MODE_LAN
    /**
     * Set by the http/https buttons, and also overwritten whenever parseOnlineAddress resolves a
     * different scheme from the typed host, in updateUrlPreview and onEnterClick.
     */
    private var scheme = ServerConfig.SCHEME_HTTP
    private var dark = true
    /**
     * Set only by the Wi-Fi check; while false, updateModeUi hides both address editors.
     */
    private var connected = false
    /**
     * Becomes true after a successful manual test and is never reset, so further enter clicks
     * during the one-second delay return early instead of starting a second test.
     */
    private var autoEntering = false

    // 最后一条结果消息（主题切换后用于重染色）
    private var lastResultMsg: String? = null
    /**
     * Stays 0 until showResult runs; applyTheme reads it only when lastResultMsg is non-null, so
     * the 0 is never resolved as a color.
     */
    private var lastResultColorRes = 0

    // ─────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_config)

        // Read before bindViews and applyTheme so the first styling pass already matches the saved
        // theme.
        dark = ThemeManager.isDark(this)

        bindViews()
        applyTheme()
        showLastCrashIfAny()
        // Runs last because it loads saved settings, calls updateModeUi and requests focus, all of
        // which need the bound views.
        checkWifiAndProceed()
    }

    /**
     * 启动时检查是否有上次崩溃日志，有则弹窗展示给用户
     */
    private fun showLastCrashIfAny() {
        // Returns with no dialog when CrashCatcher has no record.
        val crash = CrashCatcher.readLastCrash(this) ?: return
        // The dialog cannot be dismissed by back or outside taps; only the negative button calls
        // CrashCatcher.clear, so the acknowledge button leaves the record in place.
        AlertDialog.Builder(this)
            .setTitle("上次运行发生崩溃，请拍照/截图以下信息反馈")
            .setMessage("$crash\n日志文件：${CrashCatcher.crashFile(this).absolutePath}")
            .setPositiveButton("知道了") { _, _ -> }
            .setNegativeButton("清除记录") { _, _ -> CrashCatcher.clear(this) }
            .setCancelable(false)
            .show()
    }

    // ── 初始化 ────────────────────────────────────────────────────
    private fun bindViews() {
        etIp1          = findViewById(R.id.etIp1)
        etIp2          = findViewById(R.id.etIp2)
        etIp3          = findViewById(R.id.etIp3)
        etIp4          = findViewById(R.id.etIp4)
        etPort         = findViewById(R.id.etPort)
        btnHttp        = findViewById(R.id.btnHttp)
        btnHttps       = findViewById(R.id.btnHttps)
        etHost         = findViewById(R.id.etHost)
        tvUrlPreview   = findViewById(R.id.tvUrlPreview)
        btnModeLan     = findViewById(R.id.btnModeLan)
        btnModeOnline  = findViewById(R.id.btnModeOnline)
        layoutLanEditor = findViewById(R.id.layoutLanEditor)
        layoutOnlineEditor = findViewById(R.id.layoutOnlineEditor)
        tvServerHint   = findViewById(R.id.tvServerHint)
        // 强制输入框弹出软键盘
        listOf(etIp1, etIp2, etIp3, etIp4, etPort, etHost).forEach {
            it.showSoftInputOnFocus = true
        }
        tvWifiStatus   = findViewById(R.id.tvWifiStatus)
        tvResult       = findViewById(R.id.tvResult)
        btnEnter       = findViewById(R.id.btnEnter)
        groupConnected = findViewById(R.id.groupConnected)
        groupNoWifi    = findViewById(R.id.groupNoWifi)
        rootNet        = findViewById(R.id.rootNet)
        techBg         = findViewById(R.id.techBg)
        btnTheme       = findViewById(R.id.btnTheme)
        ivThemeIcon    = findViewById(R.id.ivThemeIcon)

        btnEnter.setOnClickListener { onEnterClick() }
        // Flips the theme, stores it under ThemeManager.KEY_DARK in the ThemeManager.PREFS file,
        // and restyles the whole screen at once.
        btnTheme.setOnClickListener {
            dark = !dark
            getSharedPreferences(ThemeManager.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(ThemeManager.KEY_DARK, dark).apply()
            applyTheme()
        }
        // 分段切换
        btnModeLan.setOnClickListener { switchMode(ServerConfig.MODE_LAN) }
        btnModeOnline.setOnClickListener { switchMode(ServerConfig.MODE_ONLINE) }
        btnHttp.setOnClickListener { switchScheme(ServerConfig.SCHEME_HTTP) }
        btnHttps.setOnClickListener { switchScheme(ServerConfig.SCHEME_HTTPS) }

        // 实时规范化输入
        listOf(etIp1, etIp2, etIp3, etIp4, etPort, etHost).forEach { attachNormalizer(it) }

        // IP 段输满 3 位自动跳
        attachAutoAdvance(etIp1, etIp2)
        attachAutoAdvance(etIp2, etIp3)
        attachAutoAdvance(etIp3, etIp4)
        attachAutoAdvance(etIp4, etPort)
        attachAutoAdvance(etPort, null)
    }

    /** 输满指定长度自动跳下一个（IP 段 3 位；端口 5 位），target 为空则跳到进入按钮 */
    private fun attachAutoAdvance(et: EditText, target: EditText?) {
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Port advances at 5 characters, IP segments at 3. Typing "192" into etIp1 gives
                // length 3 and moves focus to etIp2. Because the check is >=, setText calls in
                // loadSavedConfig also trigger these jumps.
                val full = if (et == etPort) 5 else 3
                if ((s?.length ?: 0) >= full) {
                    (target ?: btnEnter).requestFocus()
                }
            }
        })
    }

    /**
     * 规范化输入；etHost 内容变化时同时刷新地址预览。
     */
    private fun attachNormalizer(et: EditText) {
        et.addTextChangedListener(object : TextWatcher {
            // Reentrancy guard. s.replace below fires afterTextChanged again synchronously on this
            // same watcher, and the flag stops that nested call from normalizing a second time.
            private var skipping = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                if (!skipping) {
                    val raw = s.toString()
                    val normalized = ServerConfig.normalizeAddressInput(raw)
                    if (normalized != raw) {
                        skipping = true
                        s.replace(0, s.length, normalized)
                        skipping = false
                    }
                }
                // Runs on every change of etHost, including the nested call caused by
                // normalization, so the preview always reflects the final text.
                if (et == etHost) updateUrlPreview()
            }
        })
    }

    // ── TV D-pad 方向键焦点导航 ────────────────────────────────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are redirected; D-pad key-ups and all other keys go through the
        // normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT  -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                KeyEvent.KEYCODE_DPAD_UP    -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN  -> View.FOCUS_DOWN
                else -> null
            }
            if (dir != null) {
                val current = currentFocus
                if (current != null) {
                    // focusSearch honours the nextFocusDownId and nextFocusUpId targets that
                    // updateModeUi sets for the current mode.
                    val next = current.focusSearch(dir)
                    if (next != null && next !== current) {
                        next.requestFocus(dir)
                    }
                }
                // D-pad keys are consumed even when nothing is focused or no neighbour exists.
                // Focus therefore stays put at the edges, and arrow keys never reach the focused
                // EditText to move its cursor.
                return true  // 方向键始终消费
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── 模式 / 协议切换 ───────────────────────────────────────────
    private fun switchMode(newMode: String) {
        if (mode == newMode) return
        mode = newMode
        // Clears the previous result because it referred to the other mode's address.
        tvResult.visibility = View.GONE
        updateModeUi()
    }

    private fun switchScheme(newScheme: String) {
        if (scheme == newScheme) return
        scheme = newScheme
        styleSegments()
        // The preview may set scheme back if parseOnlineAddress resolves a different scheme from
        // the text in etHost.
        updateUrlPreview()
    }

    private fun updateModeUi() {
        val lan = mode == ServerConfig.MODE_LAN
        // Each editor is visible only when Wi-Fi is connected and its own mode is active; with no
        // Wi-Fi, both are hidden.
        layoutLanEditor.visibility = if (connected && lan) View.VISIBLE else View.GONE
        layoutOnlineEditor.visibility = if (connected && !lan) View.VISIBLE else View.GONE
        tvServerHint.text = if (lan) "服务器地址（局域网）" else "服务器地址（线上）"
        // 按当前模式统一控制顶部按钮的"向下"、进入按钮的"向上"焦点目标
        val firstId = if (lan) R.id.etIp1 else R.id.btnHttp
        btnTheme.nextFocusDownId  = firstId
        btnModeLan.nextFocusDownId    = firstId
        btnModeOnline.nextFocusDownId = firstId
        btnEnter.nextFocusUpId = if (lan) R.id.etPort else R.id.etHost
        styleSegments()
        updateUrlPreview()
    }

    // ── 样式 ──────────────────────────────────────────────────────
    private fun styleSegments() {
        styleSegment(btnModeLan, "局域网", mode == ServerConfig.MODE_LAN)
        styleSegment(btnModeOnline, "线上", mode == ServerConfig.MODE_ONLINE)
        styleSegment(btnHttp, "http", scheme == ServerConfig.SCHEME_HTTP)
        styleSegment(btnHttps, "https", scheme == ServerConfig.SCHEME_HTTPS)
    }

    private fun styleSegment(btn: Button, label: String, selected: Boolean) {
        // A selected segment gets a check-mark prefix and the primary background and text colour
        // in either theme; only unselected segments follow dark or light.
        btn.text = if (selected) "✓ $label" else label
        val bg = if (selected) R.drawable.bg_btn_primary
        else if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light
        val fg = if (selected) R.color.btn_text_primary
        else if (dark) R.color.btn_text_tech else R.color.btn_text_secondary
        btn.setBackgroundResource(bg)
        btn.setTextColor(ContextCompat.getColorStateList(this, fg))
    }

    /** 线上地址实时预览 */
    private fun updateUrlPreview() {
        // The preview exists only in online mode, so LAN mode leaves it untouched.
        if (mode != ServerConfig.MODE_ONLINE) return
        val resolved = ServerConfig.parseOnlineAddress(scheme, etHost.text.toString())
        if (resolved == null) {
            // 无法解析 → 占位提示
            tvUrlPreview.text = "完整地址：待填写（域名可带端口与路径，如 server.example:8443/api）"
            tvUrlPreview.setTextColor(dimColor())
            return
        }
        // 解析出的协议与当前不同时联动 scheme 分段
        if (resolved.scheme != scheme) {
            scheme = resolved.scheme
            styleSegments()
        }
        tvUrlPreview.text = "完整地址：${resolved.url}"
        tvUrlPreview.setTextColor(if (dark) 0xFF7FE3B4.toInt() else ContextCompat.getColor(this, R.color.tv_success))
    }

    private fun applyTheme() {
        rootNet.setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        techBg.visibility = View.VISIBLE
        techBg.setGridEnabled(false)
        // The light theme uses the GRID style with a blue accent, and the dark theme uses GLOW
        // with a cyan accent.
        if (!dark) { techBg.setAccent(0xFF2E9DFF.toInt()); techBg.setStyle(TechBgView.Style.GRID) }
        else { techBg.setAccent(0xFF00E5FF.toInt()); techBg.setStyle(TechBgView.Style.GLOW) }

        btnTheme.setBackgroundResource(if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light)
        ivThemeIcon.setImageResource(if (dark) R.drawable.ic_theme_moon else R.drawable.ic_theme_sun)
        ivThemeIcon.imageTintList = ContextCompat.getColorStateList(this, if (dark) R.color.icon_tint_home else R.color.icon_tint_home_light)

        findViewById<TextView>(R.id.tvTitle).setTextColor(if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary))

        // 输入框
        listOf(etIp1, etIp2, etIp3, etIp4, etPort, etHost).forEach { et ->
            et.setBackgroundResource(if (dark) R.drawable.bg_ip_segment_dark else R.drawable.bg_ip_segment)
            et.setTextColor(if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary))
        }
        listOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4).forEach {
            findViewById<TextView>(it).setTextColor(dimColor())
        }

        // 进入按钮
        val enterFg = if (dark) R.color.btn_text_tech else R.color.btn_text_secondary
        btnEnter.setBackgroundResource(if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light)
        btnEnter.setTextColor(ContextCompat.getColorStateList(this, enterFg))

        tvServerHint.setTextColor(dimColor())
        findViewById<TextView>(R.id.tvNoWifi).setTextColor(errorColor())
        findViewById<TextView>(R.id.tvNoWifiHint).setTextColor(dimColor())

        // These helpers choose colours from dark, so they are re-run here after a theme toggle.
        styleSegments()
        updateUrlPreview()
        applyWifiStatusColor()

        // 重染结果消息（主题切换后）
        lastResultMsg?.let {
            if (tvResult.visibility == View.VISIBLE) tvResult.setTextColor(ContextCompat.getColor(this, lastResultColorRes))
        }
    }

    private fun dimColor() = if (dark) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary)
    private fun errorColor() = if (dark) 0xFFFF5370.toInt() else ContextCompat.getColor(this, R.color.tv_error)

    /**
     * The "⚠" prefix written by showNoWifi doubles as the error flag, so the colour can be
     * recomputed from the text alone after a theme change.
     */
    private fun applyWifiStatusColor() {
        tvWifiStatus.setTextColor(
            if (tvWifiStatus.text.toString().startsWith("⚠")) errorColor() else dimColor()
        )
    }

    // ── WiFi 检测 ─────────────────────────────────────────────────
    private fun checkWifiAndProceed() {
        val wifiOk = ServerConfig.isWifiConnected(this)
        if (!wifiOk) {
            showNoWifi()
            return
        }

        tvWifiStatus.text = "✓ WiFi 已连接"
        applyWifiStatusColor()
        connected = true
        groupConnected.visibility = View.VISIBLE
        groupNoWifi.visibility = View.GONE

        loadSavedConfig()
        // Requested after loadSavedConfig, this overrides any focus jumps that the auto-advance
        // watchers made while saved values were filled in.
        if (mode == ServerConfig.MODE_LAN) etIp1.requestFocus() else btnModeLan.requestFocus()

        // 如有已保存配置，Wi-Fi 正常→后台测连通性→可连接则自动进入
        val fromMain = intent.getBooleanExtra(EXTRA_FROM_MAIN, false)
        // The test runs in lifecycleScope, so it is cancelled if the activity is destroyed. If the
        // server is unreachable, nothing is shown and the form stays open.
        if (!fromMain && ServerConfig.hasSaved(this)) {
            lifecycleScope.launch {
                if (ServerConfig.testReachable(this@NetworkConfigActivity)) goToSplash()
            }
        }
    }

    private fun showNoWifi() {
        tvWifiStatus.text = "⚠ 未连接 WiFi"
        applyWifiStatusColor()
        connected = false
        groupConnected.visibility = View.GONE
        groupNoWifi.visibility = View.VISIBLE
        // With connected false, updateModeUi hides both editors and still sets hint text and focus
        // targets.
        updateModeUi()
    }

    // ── 加载已保存配置 ────────────────────────────────────────────
    private fun loadSavedConfig() {
        mode = ServerConfig.getMode(this)
        val parts = ServerConfig.getIp(this).split(".")
        if (parts.size == 4) {
            etIp1.setText(parts[0])
            etIp2.setText(parts[1])
            etIp3.setText(parts[2])
            etIp4.setText(parts[3])
        }
        etPort.setText(ServerConfig.getPort(this).toString())
        val saved = ServerConfig.getOnlineBase(this)
        // The saved base is parsed with http as the default, and scheme then takes whatever scheme
        // the parser returns.
        val resolved = if (saved.isNotBlank()) ServerConfig.parseOnlineAddress(ServerConfig.SCHEME_HTTP, saved) else null
        if (resolved != null) {
            scheme = resolved.scheme
            etHost.setText(resolved.inputBody)
        } else {
            scheme = ServerConfig.SCHEME_HTTP
            // A non-blank saved value that cannot be parsed is shown as raw text, with http
            // selected.
            if (saved.isNotBlank()) etHost.setText(saved)
        }
        updateModeUi()
    }

    // ── 确认进入 ──────────────────────────────────────────────────
    private fun onEnterClick() {
        if (autoEntering) return

        val baseUrl: String
        // Saving is deferred in this lambda, so nothing is written unless the reachability test
        // succeeds.
        val persist: () -> Unit

        if (mode == ServerConfig.MODE_ONLINE) {
            val parsed = ServerConfig.parseOnlineAddress(scheme, etHost.text.toString())
            if (parsed == null) {
                showResult("⚠ 域名格式错误，请检查协议与域名/端口", R.color.tv_error)
                return
            }
            // 解析出的协议与当前不同时联动 scheme 分段
            if (parsed.scheme != scheme) {
                scheme = parsed.scheme
                styleSegments()
            }
            baseUrl = parsed.url
            persist = { ServerConfig.saveOnline(this, parsed.url) }
        } else {
            val ipPort = readIpPort()
            if (ipPort == null) { showResult("⚠ IP 地址格式错误", R.color.tv_error); return }
            baseUrl = "http://${ipPort.first}:${ipPort.second}/"
            persist = { ServerConfig.saveLan(this, ipPort.first, ipPort.second) }
        }

        // Disabling the button prevents a second test from starting while one is running.
        btnEnter.isEnabled = false
        btnEnter.text = "检测中..."
        tvResult.visibility = View.GONE

        lifecycleScope.launch {
            val ok = ServerConfig.testReachableUrl(baseUrl)
            btnEnter.isEnabled = true
            btnEnter.text = "进入应用"

            if (ok) {
                showResult("✓ 连接成功，正在进入...", R.color.tv_success)
                autoEntering = true
                // After the one-second delay, the save and navigation are skipped if the activity
                // has started finishing.
                delay(1000)
                if (!isFinishing) {
                    persist()
                    goToSplash()
                }
            } else {
                showResult("✗ 无法连接，请检查地址", R.color.tv_error)
            }
        }
    }

    private fun goToSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        // finish removes this page from the back stack, and the following override applies a fade
        // transition to the switch.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun showResult(msg: String, colorRes: Int) {
        tvResult.visibility = View.VISIBLE
        tvResult.text = msg
        tvResult.setTextColor(ContextCompat.getColor(this, colorRes))
        // Stored so applyTheme can recolour the message after a theme toggle.
        lastResultMsg = msg
        lastResultColorRes = colorRes
    }

    /** 读取并校验 IP + 端口，失败返回 null */
    private fun readIpPort(): Pair<String, Int>? {
        // Values are trimmed, and the same trimmed strings are joined into the IP, so "010" passes
        // as 10 but is kept as "010".
        val ip1 = etIp1.text.toString().trim()
        val ip2 = etIp2.text.toString().trim()
        val ip3 = etIp3.text.toString().trim()
        val ip4 = etIp4.text.toString().trim()
        val portStr = etPort.text.toString().trim()

        // The return inside this inline forEach exits readIpPort. An empty or non-numeric segment,
        // or a value such as 256, yields null.
        listOf(ip1, ip2, ip3, ip4).forEach { seg ->
            val n = seg.toIntOrNull(); if (n == null || n !in 0..255) return null
        }
        // Port 0 and values above 65535 are rejected.
        val port = portStr.toIntOrNull(); if (port == null || port !in 1..65535) return null
        return Pair("$ip1.$ip2.$ip3.$ip4", port)
    }
}
