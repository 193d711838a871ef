/*
 * Home screen of a TV app. It binds six panel buttons and three toolbar buttons, applies a dark or
 * light look stored through ThemeManager, and ticks a clock every second on a main-thread handler.
 * On start it asks VersionApi for the latest version and may show an update dialog. Accepting it,
 * or a URL returned from SettingsActivity, runs startDownload, which streams the APK on an IO
 * coroutine while a dialog shows progress. installApk then checks the package name and signatures,
 * and launchInstaller tries content and file URIs with the VIEW and INSTALL_PACKAGE actions. If
 * install permission is missing, the APK path is saved in shared preferences so that onResume or
 * the permission launcher can pick the install up again through startInstallResumeIfNeeded, which
 * polls for the permission a few times.
 */
package com.example.giantcollar.tv

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.widget.TechBgView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MainActivity : BaseActivity() {

    /**
     * PREFS_UPDATE holds both the version the user chose to skip and the path of an APK still
     * waiting for install permission.
     */
    companion object {
        private const val PREFS_UPDATE = "update_prefs"
        private const val KEY_SKIP_VERSION = "skip_version"
        private const val KEY_PENDING_APK = "pending_apk"
        /**
         * awaitInstallPermission checks at 0, 400, 800 and 1200 ms. After the fourth failed check
         * it shows the failure dialog, so it waits about 1.2 s in total.
         */
        private const val INSTALL_PERMISSION_RETRY_DELAY_MS = 400L
        private const val INSTALL_PERMISSION_MAX_ATTEMPTS = 4
    }

    private lateinit var root: View
    private lateinit var techBg: TechBgView
    private lateinit var tvPageTitle: TextView
    private lateinit var btnIp: LinearLayout
    private lateinit var ivIpIcon: ImageView
    private lateinit var btnTheme: LinearLayout
    private lateinit var ivThemeIcon: ImageView
    private lateinit var btnSettings: LinearLayout
    private lateinit var ivSettingsIcon: ImageView
    private lateinit var tvClockDate: TextView
    private lateinit var tvClockTime: TextView
    private lateinit var tvBrand: TextView
    private lateinit var tvVersion: TextView
    private lateinit var tvLatestVersion: TextView

    /**
     * Filled in onCreate in the order of the id list; applyTheme restyles all of them together,
     * while the toolbar buttons are styled one by one.
     */
    private val panels = mutableListOf<Button>()
    private var darkTheme = true
    /**
     * Set once an update dialog is created. After that, checkVersion and showUpdateDialog do
     * nothing for this activity instance, so a dismissed optional update comes back only when the
     * activity is created again.
     */
    private var updatePrompted = false
    private var downloadDialog: AlertDialog? = null
    private var updateDialog: AlertDialog? = null
    private var downloadJob: Job? = null
    /**
     * Mirrored in preferences under KEY_PENDING_APK by setPendingApk, so a pending install
     * survives the activity being recreated.
     */
    private var pendingApk: File? = null
    /**
     * Most recent APK sent toward installation; the Retry button uses it to set pendingApk again
     * after it has been cleared.
     */
    private var lastInstallApk: File? = null
    /**
     * Prevents two polling chains from overlapping, for example when onResume and the permission
     * launcher callback both fire on return from settings.
     */
    private var installResumeInFlight = false
    /**
     * Drives both the clock and the permission polling; onDestroy removes all of its callbacks at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Both formatters use a fixed locale and time zone, so the clock ignores device settings. They
     * are only touched from clockRunnable on the main thread.
     */
    private val clockDateFmt = SimpleDateFormat("yy/MM/dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }
    private val clockTimeFmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }

    /**
     * Reposts itself every 1000 ms once onCreate starts it, and stops only when onDestroy clears
     * the handler.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val now = Date()
            tvClockDate.text = clockDateFmt.format(now)
            tvClockTime.text = clockTimeFmt.format(now)
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * SettingsActivity may return an update URL; a download starts only on RESULT_OK with a
     * non-blank URL.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val url = result.data?.getStringExtra(SettingsActivity.EXTRA_UPDATE_URL)
        if (result.resultCode == Activity.RESULT_OK && !url.isNullOrBlank()) {
            startDownload(url)
        }
    }

    /**
     * The result code is ignored. Coming back from the unknown-sources screen simply tries to
     * resume, and awaitInstallPermission checks the permission itself.
     */
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        startInstallResumeIfNeeded()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        root = findViewById(R.id.rootMain)
        techBg = findViewById(R.id.techBg)
        tvPageTitle = findViewById(R.id.tvPageTitle)
        btnIp = findViewById(R.id.btnIp)
        ivIpIcon = findViewById(R.id.ivIpIcon)
        btnTheme = findViewById(R.id.btnTheme)
        ivThemeIcon = findViewById(R.id.ivThemeIcon)
        btnSettings = findViewById(R.id.btnSettings)
        ivSettingsIcon = findViewById(R.id.ivSettingsIcon)
        tvClockDate = findViewById(R.id.tvClockDate)
        tvClockTime = findViewById(R.id.tvClockTime)
        tvBrand = findViewById(R.id.tvBrand)
        tvVersion = findViewById(R.id.tvVersion)
        tvLatestVersion = findViewById(R.id.tvLatestVersion)

        listOf(
            R.id.panelCompany, R.id.panelDept, R.id.panelEmployee,
            R.id.panelProcess, R.id.panelCustomer, R.id.panelCustom
        ).forEach { id -> panels.add(findViewById(id)) }

        // Read before applyTheme so the first styling pass matches the stored preference.
        darkTheme = ThemeManager.isDark(this)
        applyTheme()

        btnIp.setOnClickListener {
            startActivity(
                Intent(this, NetworkConfigActivity::class.java)
                    .putExtra(NetworkConfigActivity.EXTRA_FROM_MAIN, true)
            )
        }

        // The toggled value is written to the ThemeManager preferences; onResume compares that
        // stored value with darkTheme, so later resumes stay in step.
        btnTheme.setOnClickListener {
            darkTheme = !darkTheme
            getSharedPreferences(ThemeManager.PREFS, MODE_PRIVATE)
                .edit().putBoolean(ThemeManager.KEY_DARK, darkTheme).apply()
            applyTheme()
        }

        btnSettings.setOnClickListener {
            settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
        }

        findViewById<Button>(R.id.panelCompany).setOnClickListener {
            startActivity(Intent(this, CompanyPanelActivity::class.java))
        }
        findViewById<Button>(R.id.panelCustom).setOnClickListener {
            startActivity(Intent(this, TechPanelActivity::class.java))
        }

        // The four list panels share ListPanelActivity and differ only by the "extra_type" string.
        mapOf(
            R.id.panelDept to "dept",
            R.id.panelEmployee to "employee",
            R.id.panelProcess to "process",
            R.id.panelCustomer to "customer"
        ).forEach { (viewId, type) ->
            findViewById<Button>(viewId).setOnClickListener {
                startActivity(
                    Intent(this, ListPanelActivity::class.java)
                        .putExtra("extra_type", type)
                )
            }
        }

        // The posted second request repeats the focus call after the current message, so D-pad
        // focus starts on panelCustom.
        findViewById<Button>(R.id.panelCustom).apply {
            requestFocus()
            post { requestFocus() }
        }

        tvVersion.text = "v${BuildConfig.VERSION_NAME} · SDK ${Build.VERSION.SDK_INT}"
        // Called after every view is bound, because bindLatestVersion and the clock write to
        // tvLatestVersion and the clock views.
        checkVersion()
        handler.post(clockRunnable)
    }

    override fun onResume() {
        super.onResume()
        // The theme may have been changed on another screen while this one was paused.
        val dark = ThemeManager.isDark(this)
        if (dark != darkTheme) {
            darkTheme = dark
            applyTheme()
        }
        // Checks the stored path as well as the field, so an install that was waiting for
        // permission resumes even after the activity was recreated.
        if (pendingApk != null || readPendingApkPath() != null) {
            startInstallResumeIfNeeded()
        }
    }

    override fun onDestroy() {
        // Clearing the handler first stops the clock and any permission polling. Cancelling the
        // job makes its cancellation branch dismiss the download dialog on a non-cancellable
        // context.
        handler.removeCallbacksAndMessages(null)
        downloadJob?.cancel()
        downloadDialog?.dismiss()
        downloadDialog = null
        updateDialog?.dismiss()
        updateDialog = null
        super.onDestroy()
    }

    /**
     * Every themed view is set again on each call, so it is safe to run repeatedly, from onCreate,
     * the theme toggle and onResume. Dark mode uses the GLOW style and light mode uses GRID, with
     * the grid flag off in both.
     */
    private fun applyTheme() {
        root.setBackgroundResource(
            if (darkTheme) R.drawable.bg_home_gradient else R.drawable.bg_home_light
        )
        techBg.visibility = View.VISIBLE
        techBg.setGridEnabled(false)
        if (!darkTheme) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        } else {
            techBg.setAccent(0xFF00E5FF.toInt())
            techBg.setStyle(TechBgView.Style.GLOW)
        }

        tvPageTitle.setTextColor(
            if (darkTheme) 0xFFEAF6FF.toInt() else 0xFF16324F.toInt()
        )
        tvPageTitle.safeShadowLayer(
            18f, 0f, 0f,
            if (darkTheme) 0x6600E5FF else 0x662E9DFF
        )

        val panelBg = if (darkTheme) R.drawable.bg_home_btn else R.drawable.bg_home_btn_light
        val panelText = if (darkTheme) R.color.btn_text_tech else R.color.btn_text_secondary
        panels.forEach { btn ->
            btn.setBackgroundResource(panelBg)
            btn.setTextColor(ContextCompat.getColorStateList(this, panelText))
        }
        btnIp.setBackgroundResource(panelBg)
        btnTheme.setBackgroundResource(panelBg)
        btnSettings.setBackgroundResource(panelBg)
        ivIpIcon.setImageResource(
            if (darkTheme) R.drawable.ic_ip_location_dark else R.drawable.ic_ip_location
        )
        ivThemeIcon.setImageResource(
            if (darkTheme) R.drawable.ic_theme_moon else R.drawable.ic_theme_sun
        )
        ivSettingsIcon.setImageResource(
            if (darkTheme) R.drawable.ic_settings_home_dark else R.drawable.ic_settings_home_light
        )
        applyIconTint()

        tvClockDate.setTextColor(if (darkTheme) 0xFFFFFFFF.toInt() else 0xFF5B7390.toInt())
        tvClockTime.setTextColor(if (darkTheme) 0xFFEAF6FF.toInt() else 0xFF16324F.toInt())
        tvBrand.setTextColor(if (darkTheme) 0xFFEAF6FF.toInt() else 0xFF16324F.toInt())
        tvVersion.setTextColor(if (darkTheme) 0xFFFFFFFF.toInt() else 0xFF5B7390.toInt())
        tvLatestVersion.setTextColor(if (darkTheme) 0xFF9FB6CC.toInt() else 0xFF7C93AC.toInt())
    }

    /**
     * The three toolbar icons share one tint list chosen by theme; it is applied after their
     * images are swapped in applyTheme.
     */
    private fun applyIconTint() {
        val tint = ContextCompat.getColorStateList(
            this,
            if (darkTheme) R.color.icon_tint_home else R.color.icon_tint_home_light
        )
        ivIpIcon.imageTintList = tint
        ivThemeIcon.imageTintList = tint
        ivSettingsIcon.imageTintList = tint
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the activity; a null result from
     * VersionApi.fetch shows nothing. The latest-version label is bound before any skip rule
     * applies, so it appears even when the dialog is suppressed.
     */
    private fun checkVersion() {
        if (updatePrompted) return
        lifecycleScope.launch {
            val info = VersionApi.fetch(this@MainActivity) ?: return@launch
            bindLatestVersion(info.version)
            // Nothing is shown unless the server version is newer than this build's version name.
            if (VersionApi.compare(info.version, BuildConfig.VERSION_NAME) <= 0) return@launch
            // A non-forced update is suppressed when it is not newer than the skipped version; a
            // forced update ignores the skipped version.
            if (!info.force && VersionApi.compare(info.version, skipVersion()) <= 0) return@launch
            showUpdateDialog(info)
        }
    }

    /** 服务器版本高于当前版本时展示最新版本号 */
    private fun bindLatestVersion(latest: String) {
        // Hidden when blank or not newer than the running build, so a server that lags behind
        // shows no label.
        if (latest.isBlank() || VersionApi.compare(latest, BuildConfig.VERSION_NAME) <= 0) {
            tvLatestVersion.visibility = View.GONE
            return
        }
        tvLatestVersion.text = "最新版本：v$latest"
        tvLatestVersion.visibility = View.VISIBLE
    }

    /**
     * Version recorded by the dialog's "never remind" button.
     */
    private fun skipVersion() = getSharedPreferences(PREFS_UPDATE, MODE_PRIVATE)
        .getString(KEY_SKIP_VERSION, "") ?: ""

    private fun saveSkipVersion(version: String) {
        getSharedPreferences(PREFS_UPDATE, MODE_PRIVATE)
            .edit().putString(KEY_SKIP_VERSION, version).apply()
    }

    /**
     * A forced update gets only the positive button and is not cancelable, so Back cannot close
     * it; an optional one also offers later and never-remind. The dismiss listener clears
     * updateDialog so later isShowing checks see no dialog.
     */
    private fun showUpdateDialog(info: VersionApi.Info) {
        if (updatePrompted) return
        if (updateDialog?.isShowing == true) return
        val builder = AlertDialog.Builder(this)
            .setTitle("发现新版本 v${info.version}")
            .setMessage(
                "当前版本：v${BuildConfig.VERSION_NAME}\n\n" +
                    info.content.ifBlank { "暂无更新说明" }
            )
            .setPositiveButton("立即更新") { _, _ -> startDownload(info.url) }
        if (!info.force) {
            builder.setNegativeButton("稍后再说") { _, _ -> }
                .setNeutralButton("不再提示") { _, _ -> saveSkipVersion(info.version) }
        }
        builder.setCancelable(!info.force)
        val dialog = builder.create()
        updatePrompted = true
        dialog.setOnDismissListener {
            updateDialog = null
        }
        updateDialog = dialog
        dialog.show()
    }

    /**
     * Before API 26 there is no per-app install permission, so this returns true; a refused
     * install then shows up as launchInstaller failing.
     */
    private fun canInstallNow(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) packageManager.canRequestPackageInstalls() else true

    /**
     * API 26+ opens this app's own "install unknown apps" page; older systems get the general
     * security settings. NEW_TASK is added in both cases.
     */
    private fun unknownSourcesSettingsIntent(): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Keeps the field and the preferences in step; null clears both.
     */
    private fun setPendingApk(file: File?) {
        pendingApk = file
        if (file == null) {
            clearPendingApkPath()
        } else {
            getSharedPreferences(PREFS_UPDATE, MODE_PRIVATE)
                .edit().putString(KEY_PENDING_APK, file.absolutePath).apply()
        }
    }

    /**
     * Returns null for a stored path whose file is missing or empty, but leaves the key in place.
     */
    private fun readPendingApkPath(): File? {
        val path = getSharedPreferences(PREFS_UPDATE, MODE_PRIVATE)
            .getString(KEY_PENDING_APK, null) ?: return null
        val f = File(path)
        return if (f.exists() && f.length() > 0) f else null
    }

    private fun clearPendingApkPath() {
        getSharedPreferences(PREFS_UPDATE, MODE_PRIVATE)
            .edit().remove(KEY_PENDING_APK).apply()
    }

    /**
     * Prefers the in-memory APK, then the stored path; does nothing when neither exists or a chain
     * is already running.
     */
    private fun startInstallResumeIfNeeded() {
        if (installResumeInFlight) return
        val apk = pendingApk ?: readPendingApkPath() ?: return
        installResumeInFlight = true
        awaitInstallPermission(apk, attempt = 1)
    }

    /** 轮询几次安装权限，仍未授权则提示安装失败 */
    private fun awaitInstallPermission(apk: File, attempt: Int) {
        lastInstallApk = apk
        // The pending APK is cleared before the installer opens, so the next onResume does not
        // start it a second time.
        if (canInstallNow()) {
            installResumeInFlight = false
            setPendingApk(null)
            launchInstaller(apk)
            return
        }
        if (attempt >= INSTALL_PERMISSION_MAX_ATTEMPTS) {
            installResumeInFlight = false
            showInstallFailedDialog()
            return
        }
        handler.postDelayed({
            // Each delayed retry first checks that the activity is still alive; otherwise it
            // releases the in-flight flag and stops.
            if (!isFinishing && !isDestroyed) {
                awaitInstallPermission(apk, attempt + 1)
            } else {
                installResumeInFlight = false
            }
        }, INSTALL_PERMISSION_RETRY_DELAY_MS)
    }

    // ==================== 下载更新 ====================

    private fun startDownload(urlPath: String) {
        // Only one download at a time. A URL starting with "http" (which also covers https) is
        // used as is; any other path is appended to the ServerConfig base URL.
        if (downloadJob?.isActive == true) return
        val fullUrl = if (urlPath.startsWith("http")) urlPath
        else ServerConfig.getFullUrl(this) + urlPath
        // Falls back to files/update when external storage is unavailable. The file name is fixed,
        // so each download overwrites the previous one.
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(filesDir, "update").apply { mkdirs() }
        val file = File(dir, "giantcollar_tv_update.apk")

        val dialog = AlertDialog.Builder(this)
            .setTitle("正在下载新版本")
            .setMessage("下载中 0%")
            .setCancelable(false)
            .setNegativeButton("取消", null)
            .show()
        downloadDialog = dialog
        // The listener is replaced after show so the button cancels the job without closing the
        // dialog itself; the cancellation branch closes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            downloadJob?.cancel()
        }

        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val maxAttempts = 2
                var lastErr: Exception? = null
                var delivered = false
                // Two tries. An IOException deletes the partial file, and if a try is left it
                // shows a retry notice. Any other exception goes to the outer handlers.
                for (attempt in 1..maxAttempts) {
                    try {
                        downloadToFile(fullUrl, file, dialog)
                        delivered = true
                        break
                    } catch (e: IOException) {
                        lastErr = e
                        file.delete()
                        if (attempt < maxAttempts) {
                            withContext(Dispatchers.Main) {
                                dialog.setMessage("网络异常，正在重试（$attempt/$maxAttempts）…")
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    downloadDialog = null
                    dialog.dismiss()
                    // Success needs both a completed try and a non-empty file; otherwise the file
                    // is removed and a toast shows the last error.
                    if (delivered && file.length() > 0) {
                        installApk(file)
                    } else {
                        file.delete()
                        // Before API 24 an https URL gets a hint pointing at the encryption
                        // protocol; every other failure gets a check-your-network hint.
                        val hint = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && fullUrl.startsWith("https")) {
                            "，老系统可能不支持该加密协议，建议改用局域网 http 地址或 U 盘手动升级"
                        } else {
                            "，请检查网络后重试"
                        }
                        // When the tries ended without an exception, the message falls back to
                        // "file empty".
                        val detail = lastErr?.message ?: "文件为空"
                        Toast.makeText(this@MainActivity, "下载失败：$detail$hint", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: CancellationException) {
                file.delete()
                // NonCancellable: in the cancelled job a plain withContext would throw at once and
                // leave the dialog on screen.
                withContext(NonCancellable + Dispatchers.Main) {
                    downloadDialog = null
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                file.delete()
                withContext(Dispatchers.Main) {
                    downloadDialog = null
                    dialog.dismiss()
                    Toast.makeText(this@MainActivity, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 下载到文件并校验大小与完整性 */
    @Throws(IOException::class)
    private suspend fun CoroutineScope.downloadToFile(url: String, target: File, dialog: AlertDialog) {
        // Timeouts are 10 s to connect and 15 s per read. A non-2xx status throws IOException, so
        // startDownload counts it as a failed try.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        try {
            if (conn.responseCode !in 200..299) {
                throw IOException("HTTP ${conn.responseCode}")
            }
            // Content length is -1 when the server sends none. The percentage display and the size
            // check are then both skipped.
            val length = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) conn.contentLengthLong
            else conn.contentLength.toLong()
            var total = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var read: Int
                    while (input.read(buf).also { read = it } != -1) {
                        // Checked on each 8 KiB buffer, so cancelling stops the transfer within
                        // one read.
                        ensureActive()
                        output.write(buf, 0, read)
                        total += read
                        if (length > 0) {
                            // For example, 1,000,000 of 2,000,000 bytes gives 50. The dialog is
                            // updated only when the whole percent changes, so there are at most
                            // about 101 main-thread hops.
                            val pct = (total * 100 / length).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                withContext(Dispatchers.Main) {
                                    dialog.setMessage("下载中 $pct%")
                                }
                            }
                        }
                    }
                    output.flush()
                }
            }
            val finalSize = target.length()
            if (finalSize <= 0) {
                throw IOException("下载文件为空")
            }
            // Any mismatch with the announced length counts as an IOException, so the try can be
            // repeated.
            if (length > 0 && finalSize != length) {
                throw IOException("下载不完整（${finalSize}/${length} 字节）")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Order: file present, same package and signatures, install permission, launch. Without
     * permission the APK is recorded as pending and the settings screen opens through
     * installPermissionLauncher, whose callback resumes. If that screen cannot open, the pending
     * APK is cleared and the failure dialog appears.
     */
    fun installApk(file: File) {
        if (!file.exists() || file.length() <= 0) {
            Toast.makeText(this, "安装包不存在或为空，请重新下载", Toast.LENGTH_LONG).show()
            return
        }
        // 先确认文件为有效 APK，且包名与签名均与当前应用一致
        if (!isSignedLikeThisApp(file)) {
            Toast.makeText(this, "安装包无效或已损坏，请重新下载", Toast.LENGTH_LONG).show()
            return
        }
        lastInstallApk = file
        if (!canInstallNow()) {
            setPendingApk(file)
            try {
                installPermissionLauncher.launch(unknownSourcesSettingsIntent())
            } catch (e: Exception) {
                setPendingApk(null)
                showInstallFailedDialog()
            }
            return
        }
        launchInstaller(file)
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            val archive = packageManager.getPackageArchiveInfo(
                file.absolutePath, PackageManager.GET_SIGNATURES
            ) ?: return false
            if (archive.packageName != packageName) return false
            val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val expected = installed.signatures?.toSet().orEmpty()
            val actual = archive.signatures?.toSet().orEmpty()
            expected.isNotEmpty() && expected == actual
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 拉起系统安装页。依次尝试各 Uri 与 Intent 动作（VIEW / INSTALL_PACKAGE）的组合，
     * 全部失败时提示无法自动安装。
     */
    private fun launchInstaller(file: File) {
        val mime = "application/vnd.android.package-archive"
        val uris = ArrayList<Uri>(2)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buildContentUri(file)?.let { uris.add(it) }
        } else {
            try { file.setReadable(true, false) } catch (_: Exception) { }
            uris.add(Uri.fromFile(file))
            buildContentUri(file)?.let { uris.add(it) }
        }
        if (uris.isEmpty()) {
            showInstallFailedDialog()
            return
        }
        val actions = listOf(Intent.ACTION_VIEW, Intent.ACTION_INSTALL_PACKAGE)
        // Each URI is tried with VIEW and then INSTALL_PACKAGE, so there are up to four attempts;
        // the first startActivity that does not throw ends the method.
        for (uri in uris) {
            for (action in actions) {
                val intent = Intent(action).setDataAndType(uri, mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Only content URIs need the read grant; file URIs rely on the world-readable
                // file.
                if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    startActivity(intent)
                    return
                } catch (e: Exception) {
                    // 尝试下一组合
                }
            }
        }
        showInstallFailedDialog()
    }

    /** 生成可读 content:// Uri；缺失 provider 路径时复制到 files/update 再提供 */
    private fun buildContentUri(file: File): Uri? {
        return try {
            try {
                FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            } catch (_: IllegalArgumentException) {
                val dir = File(filesDir, "update").apply { mkdirs() }
                val local = File(dir, file.name)
                if (local.absolutePath != file.absolutePath &&
                    (!local.exists() || local.length() != file.length())
                ) {
                    file.copyTo(local, overwrite = true)
                }
                FileProvider.getUriForFile(this, "$packageName.fileprovider", local)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The message depends on API level: the per-app permission on 26+, the global unknown-sources
     * switch before that.
     */
    private fun showInstallFailedDialog() {
        val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            "未完成安装。请确认已允许本应用「安装未知应用」，然后重试。"
        } else {
            "未完成安装。请在系统「安全」设置中开启「未知来源」后重试。"
        }
        AlertDialog.Builder(this)
            .setTitle("无法自动安装")
            .setMessage(msg)
            .setPositiveButton("重试") { _, _ ->
                if (pendingApk == null && readPendingApkPath() == null) {
                    lastInstallApk?.let { setPendingApk(it) }
                }
                if (pendingApk == null && readPendingApkPath() == null) {
                    Toast.makeText(this, "安装包已失效，请返回首页重新下载", Toast.LENGTH_SHORT).show()
                } else {
                    startInstallResumeIfNeeded()
                }
            }
            .setNeutralButton("去设置") { _, _ ->
                try {
                    startActivity(unknownSourcesSettingsIntent())
                } catch (_: Exception) {
                    Toast.makeText(this, "无法打开系统设置，请手动前往", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("知道了", null)
            .show()
    }
}
