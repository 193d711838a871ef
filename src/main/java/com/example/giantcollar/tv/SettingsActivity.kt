/*
 * A TV settings screen that lists the server address, theme, update status and app info as
 * focusable rows, and reacts to a click on each row. onCreate binds the views, fills their text,
 * applies colors and then wires the click handlers. onResume refills the text so changes made on
 * the network config screen show on return. The theme flag lives in a field and is saved to shared
 * preferences when toggled. Update checks run in the lifecycle coroutine scope, report through a
 * single dialog slot, and an accepted update hands its URL back to the caller through setResult.
 */
package com.example.giantcollar.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.widget.TechBgView
import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {

    companion object {
        /**
         * Key under which the update URL is returned in the result intent when the user accepts a
         * newer version.
         */
        const val EXTRA_UPDATE_URL = "extra_update_url"
    }

    private lateinit var rootSettings: View
    private lateinit var techBg: TechBgView
    private lateinit var btnBack: LinearLayout
    private lateinit var ivBackIcon: ImageView
    private lateinit var tvSettingsTitle: TextView
    private lateinit var rowServer: LinearLayout
    private lateinit var rowTheme: LinearLayout
    private lateinit var rowUpdate: LinearLayout
    private lateinit var rowAbout: LinearLayout
    private lateinit var tvServerValue: TextView
    private lateinit var tvThemeValue: TextView
    private lateinit var tvUpdateValue: TextView
    private lateinit var tvAboutValue: TextView

    /**
     * Overwritten from ThemeManager in onCreate before any text or color depends on it.
     * toggleTheme flips it and saves it.
     */
    private var dark = true
    /**
     * True while a version fetch is running, so further clicks on the update row start no parallel
     * request.
     */
    private var checking = false
    /**
     * Holds at most one open dialog. showDialog dismisses the previous one before storing the
     * next.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Read before refreshValues and applyTheme because both branch on it.
        dark = ThemeManager.isDark(this)
        bindViews()
        refreshValues()
        applyTheme()
        bindActions()
        rowServer.requestFocus()
        // The posted request runs after the current layout pass, so focus still lands on the
        // server row if the first request came too early.
        rowServer.post { rowServer.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Picks up a server address changed in NetworkConfigActivity when the user comes back.
        refreshValues()
    }

    override fun onDestroy() {
        // Closes any dialog still showing so its window does not outlive the activity.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    private fun bindViews() {
        rootSettings = findViewById(R.id.rootSettings)
        techBg = findViewById(R.id.techBg)
        btnBack = findViewById(R.id.btnBack)
        ivBackIcon = findViewById(R.id.ivBackIcon)
        tvSettingsTitle = findViewById(R.id.tvSettingsTitle)
        rowServer = findViewById(R.id.rowServer)
        rowTheme = findViewById(R.id.rowTheme)
        rowUpdate = findViewById(R.id.rowUpdate)
        rowAbout = findViewById(R.id.rowAbout)
        tvServerValue = findViewById(R.id.tvServerValue)
        tvThemeValue = findViewById(R.id.tvThemeValue)
        tvUpdateValue = findViewById(R.id.tvUpdateValue)
        tvAboutValue = findViewById(R.id.tvAboutValue)
    }

    private fun refreshValues() {
        tvServerValue.text = ServerConfig.displayAddress(this)
        tvThemeValue.text = themeText()
        // checkUpdate temporarily replaces this text with a checking label and restores this same
        // text afterwards.
        tvUpdateValue.text = "当前 v${BuildConfig.VERSION_NAME}"
        tvAboutValue.text = "v${BuildConfig.VERSION_NAME} · SDK ${Build.VERSION.SDK_INT}"
    }

    private fun themeText(): String = if (dark) "深色科技屏" else "蓝白主题"

    private fun bindActions() {
        btnBack.setOnClickListener { finish() }
        rowServer.setOnClickListener {
            startActivity(Intent(this, NetworkConfigActivity::class.java).putExtra(NetworkConfigActivity.EXTRA_FROM_MAIN, true))
        }
        rowTheme.setOnClickListener { toggleTheme() }
        rowUpdate.setOnClickListener { checkUpdate() }
        rowAbout.setOnClickListener { showAbout() }
    }

    private fun toggleTheme() {
        dark = !dark
        // Writes the flipped value under ThemeManager's preference file and key. apply updates the
        // in-memory value at once and writes to disk in the background.
        getSharedPreferences(ThemeManager.PREFS, Context.MODE_PRIVATE).edit().putBoolean(ThemeManager.KEY_DARK, dark).apply()
        refreshValues()
        applyTheme()
    }

    private fun checkUpdate() {
        // Ignores clicks while a check is already in flight.
        if (checking) return
        checking = true
        tvUpdateValue.text = "检查中…"
        lifecycleScope.launch {
            val info = VersionApi.fetch(this@SettingsActivity)
            // The flag and the label are reset before branching, so another check is possible
            // after either failure or success.
            checking = false
            tvUpdateValue.text = "当前 v${BuildConfig.VERSION_NAME}"
            // A null result means the server could not be reached, so the dialog shows the full
            // server URL to help locate the cause.
            if (info == null) {
                showDialog(
                    "检查更新失败",
                    "无法连接服务器，请确认网络与服务器地址是否正确。\n\n当前版本：v${BuildConfig.VERSION_NAME}\n服务器：${ServerConfig.getFullUrl(this@SettingsActivity)}"
                )
                return@launch
            }
            // A result of zero or below means the server version is not newer than the installed
            // one, so there is nothing to offer.
            if (VersionApi.compare(info.version, BuildConfig.VERSION_NAME) <= 0) {
                showDialog("已是最新版本", "当前版本：v${BuildConfig.VERSION_NAME}\n最新版本：v${info.version}")
                return@launch
            }
            showDialog(
                "发现新版本 v${info.version}",
                "当前版本：v${BuildConfig.VERSION_NAME}\n\n${info.content.ifBlank { "暂无更新说明" }}",
                "立即更新"
            ) {
                // This screen downloads nothing itself. The caller receives RESULT_OK and reads
                // the URL under EXTRA_UPDATE_URL.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_UPDATE_URL, info.url))
                finish()
            }
        }
    }

    private fun showAbout() {
        val msg = buildString {
            append("应用版本：v${BuildConfig.VERSION_NAME}\n")
            append("Android SDK：${Build.VERSION.SDK_INT}\n")
            append("设备型号：${Build.MODEL}\n")
            append("后端地址：${ServerConfig.getFullUrl(this@SettingsActivity)}")
            // Reports the Wi-Fi state from ServerConfig as the network line.
            append(if (ServerConfig.isWifiConnected(this@SettingsActivity)) "\n网络：已连接" else "\n网络：未连接")
        }
        showDialog("关于", msg)
    }

    private fun showDialog(
        title: String,
        message: String,
        positive: String = "知道了",
        onPositive: (() -> Unit)? = null
    ) {
        // Keeps one dialog on screen, so the last message replaces any earlier one.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive?.invoke() }
            .create()
            .also {
                // Clearing the field on any dismissal keeps onDestroy and the next showDialog from
                // touching a dialog that is already closed; a later dialog in the field stays.
                it.setOnDismissListener { d -> if (dialog === d) dialog = null }
                it.show()
            }
    }

    private fun applyTheme() {
        // The root background, the background view's accent and its style all switch with the same
        // flag as the rows below.
        rootSettings.setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        techBg.visibility = View.VISIBLE
        // The grid is off in both themes; each theme sets its own accent and style.
        techBg.setGridEnabled(false)
        if (!dark) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        } else {
            techBg.setAccent(0xFF00E5FF.toInt())
            techBg.setStyle(TechBgView.Style.GLOW)
        }

        btnBack.setBackgroundResource(if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light)
        ivBackIcon.imageTintList = ContextCompat.getColorStateList(this, if (dark) R.color.icon_tint_home else R.color.icon_tint_home_light)
        tvSettingsTitle.setTextColor(if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary))

        val rowBg = if (dark) R.drawable.bg_settings_row else R.drawable.bg_settings_row_light
        val labelColor = ContextCompat.getColorStateList(this, if (dark) R.color.settings_label_dark else R.color.settings_label_light)
        val valueColor = ContextCompat.getColorStateList(this, if (dark) R.color.settings_value_dark else R.color.settings_value_light)
        // Each row is paired with its label id. The labels are looked up inside the rows rather
        // than kept in fields.
        listOf(rowServer to R.id.tvRowLabelServer, rowTheme to R.id.tvRowLabelTheme, rowUpdate to R.id.tvRowLabelUpdate, rowAbout to R.id.tvRowLabelAbout).forEach { (row, id) ->
            row.setBackgroundResource(rowBg)
            row.findViewById<TextView>(id).setTextColor(labelColor)
        }
        // The value texts share one color list, so all four follow the theme together.
        listOf(tvServerValue, tvThemeValue, tvUpdateValue, tvAboutValue).forEach { it.setTextColor(valueColor) }
    }
}
