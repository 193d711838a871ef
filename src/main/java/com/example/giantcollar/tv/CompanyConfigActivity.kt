/*
 * Lets the user pick up to 2 chart codes, 4 head-statistic codes and 2 table codes from six toggle
 * buttons per group, with the last saved choice for the panel type preselected, then saves the
 * choice and opens the board screen. onCreate binds the views, starts a once-per-second clock on
 * the main looper, applies the theme and wires each group through bindMultiSelect. bindMultiSelect
 * keeps a set of 1-based codes in step with each button's selected state. onConfirm validates
 * those sets, writes them to LastBoardStore and forwards them with the incoming extras to
 * CompanyBoardActivity, and onDestroy stops the clock.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.giantcollar.tv.widget.TechBgView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 公司看板 · 看板配置
 *
 * 选择折线图（最多 2 个）、头部统计（最多 4 个）与列表（最多 2 个）；
 * 初始选中项取自上次保存的看板配置。
 */
class CompanyConfigActivity : BaseActivity() {

    /**
     * Each set holds the 1-based codes of the selected buttons in one group, so chart1 is 1 and
     * chart6 is 6. bindMultiSelect fills it and onConfirm reads it, and its size is what gets
     * compared with the group limit.
     */
    private val chartSelected = HashSet<Int>()
    private val headSelected = HashSet<Int>()
    private val tableSelected = HashSet<Int>()

    private lateinit var root: View
    private lateinit var techBg: TechBgView
    private lateinit var btnBack: Button
    private lateinit var tvTitle: TextView
    private lateinit var btnCancel: Button
    private lateinit var btnOk: Button

    private lateinit var tvClockDate: TextView
    private lateinit var tvClockTime: TextView
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Both formats are pinned to the Asia/Shanghai zone, so the clock shows that zone's time
     * whatever the device zone is set to.
     */
    private val clockDateFmt =
        SimpleDateFormat("yy/MM/dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    private val clockTimeFmt =
        SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

    /**
     * Writes the current date and time, then posts itself again 1000 ms later. It touches lateinit
     * views, so it must first run only after tvClockDate and tvClockTime are bound in onCreate.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val now = Date()
            tvClockDate.text = clockDateFmt.format(now)
            tvClockTime.text = clockTimeFmt.format(now)
            clockHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Holds all 18 choice buttons only so applyTheme can style them in one loop. Selection state
     * is handled per id in bindMultiSelect.
     */
    private val tagBtns = ArrayList<Button>()

    /**
     * Each of these properties is computed on first use in bindMultiSelect and calls
     * LastBoardStore.load on its own. A null result becomes an empty array, which leaves nothing
     * preselected in that group.
     */
    private val initChart by lazy { LastBoardStore.load(this, panelType())?.charts ?: intArrayOf() }
    private val initHead by lazy { LastBoardStore.load(this, panelType())?.head ?: intArrayOf() }
    private val initTable by lazy { LastBoardStore.load(this, panelType())?.table ?: intArrayOf() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_config)

        root = findViewById(R.id.rootConfig)
        techBg = findViewById(R.id.techBg)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        btnCancel = findViewById(R.id.btnCancel)
        btnOk = findViewById(R.id.btnOk)
        tvClockDate = findViewById(R.id.tvClockDate)
        tvClockTime = findViewById(R.id.tvClockTime)

        // Starts the clock right away, so the time shows without waiting one second.
        clockHandler.post(clockRunnable)
        tagBtns.addAll(listOf(
            findViewById(R.id.chart1), findViewById(R.id.chart2),
            findViewById(R.id.chart3), findViewById(R.id.chart4), findViewById(R.id.chart5), findViewById(R.id.chart6),
            findViewById(R.id.head1), findViewById(R.id.head2),
            findViewById(R.id.head3), findViewById(R.id.head4), findViewById(R.id.head5), findViewById(R.id.head6),
            findViewById(R.id.table1), findViewById(R.id.table2),
            findViewById(R.id.table3), findViewById(R.id.table4), findViewById(R.id.table5), findViewById(R.id.table6),
        ))
        // Must run after tagBtns is filled, because applyTheme styles every button in that list.
        applyTheme()

        btnBack.setOnClickListener { finish() }

        // The order of the ids sets the codes: the first id gets code 1 and the sixth gets code 6.
        // The same order must hold for the saved arrays to map back to the right buttons.
        bindMultiSelect(chartSelected, 2, initChart, "折线图最多选择 2 个",
            R.id.chart1, R.id.chart2, R.id.chart3, R.id.chart4, R.id.chart5, R.id.chart6)
        bindMultiSelect(headSelected, 4, initHead, "头部统计最多选择 4 个",
            R.id.head1, R.id.head2, R.id.head3, R.id.head4, R.id.head5, R.id.head6)
        bindMultiSelect(tableSelected, 2, initTable, "列表最多选择 2 个",
            R.id.table1, R.id.table2, R.id.table3, R.id.table4, R.id.table5, R.id.table6)

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnOk).setOnClickListener { onConfirm() }

        // 头部统计第一项获得初始焦点
        findViewById<Button>(R.id.head1).requestFocus()
    }

    /**
     * Removing every pending callback stops clockRunnable from posting itself again after the
     * screen is gone.
     */
    override fun onDestroy() {
        // 回收时钟 Handler，防止 Activity 销毁后 Runnable 继续执行导致内存泄漏。
        clockHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Falls back to "company" when the extra is missing. It is the key for both loading and saving
     * the board.
     */
    private fun panelType(): String = intent.getStringExtra("extra_panel_type") ?: "company"

    /**
     * The dark flag picks every background, drawable and colour below. Only light mode sets an
     * accent and the GRID style on the tech background, while both modes turn the grid off.
     */
    private fun applyTheme() {
        val dark = ThemeManager.isDark(this)
        root.setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        techBg.visibility = View.VISIBLE
        techBg.setGridEnabled(false)
        if (!dark) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        }
        // 返回/取消/确定按钮统一背景与文字色
        val btnUniBg = if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light
        for (b in arrayOf(btnBack, btnCancel, btnOk)) {
            b.setBackgroundResource(btnUniBg)
            b.setTextColor(
                ContextCompat.getColorStateList(this, if (dark) R.color.btn_text_tech else R.color.btn_text_secondary)
            )
        }
        // 返回箭头图标随主题切换
        btnBack.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company, 0, 0, 0
        )
        // 暗色使用固定浅蓝标题与白色日期；浅色沿用主色/次级主色。
        val titleColor = if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary)
        val timeColor = if (dark) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary)
        tvTitle.setTextColor(titleColor)
        findViewById<TextView>(R.id.tvBarLabel).setTextColor(titleColor)
        findViewById<TextView>(R.id.tvHeadLabel).setTextColor(titleColor)
        findViewById<TextView>(R.id.tvTableLabel).setTextColor(titleColor)
        val warnColor = if (dark) 0xFFFF5370.toInt() else ContextCompat.getColor(this, R.color.tv_error)
        findViewById<TextView>(R.id.tvBarWarn).setTextColor(warnColor)
        findViewById<TextView>(R.id.tvHeadWarn).setTextColor(warnColor)
        findViewById<TextView>(R.id.tvTableWarn).setTextColor(warnColor)
        tvClockDate.setTextColor(timeColor)
        tvClockTime.setTextColor(titleColor)
        findViewById<TextView>(R.id.tvBrand).setTextColor(titleColor)
        for (b in tagBtns) {
            b.setBackgroundResource(if (dark) R.drawable.bg_tag_choice_dark else R.drawable.bg_tag_choice)
            b.setTextColor(
                ContextCompat.getColorStateList(
                    this,
                    if (dark) R.color.btn_text_tag_dark else R.color.btn_text_tag
                )
            )
        }
    }

    /**
     * Marks each button from initial and adds its code to target. Clicking a selected button
     * deselects it. Clicking an unselected one selects it unless target is already full. For
     * example, with max 2 and codes 1 and 3 selected, clicking chart5 only shows the warning
     * toast; after chart1 is deselected, chart5 can be selected.
     */
    private fun bindMultiSelect(
        target: HashSet<Int>,
        max: Int,
        initial: IntArray,
        warn: String,
        vararg ids: Int,
    ) {
        ids.forEachIndexed { idx, id ->
            val code = idx + 1
            val btn = findViewById<Button>(id)
            if (initial.contains(code)) {
                btn.isSelected = true
                target.add(code)
            } else {
                btn.isSelected = false
            }
            btn.setOnClickListener {
                if (btn.isSelected) {
                    btn.isSelected = false
                    target.remove(code)
                } else {
                    // The limit is checked only when adding, so deselecting is always allowed.
                    if (target.size >= max) {
                        Toast.makeText(this, warn, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    btn.isSelected = true
                    target.add(code)
                }
            }
        }
    }

    private fun onConfirm() {
        // Charts may be left empty, but head and table each need at least one code.
        if (headSelected.isEmpty() || tableSelected.isEmpty()) {
            Toast.makeText(this, "头部统计与列表至少各选择 1 个", Toast.LENGTH_SHORT).show()
            return
        }
        val panel = panelType()
        // The board is saved as TYPE_CUSTOM under the panel key, titled from the extra_from_title
        // extra or "公司看板". Array order follows HashSet iteration, not click order.
        LastBoardStore.save(
            this, panel,
            LastBoardStore.LastBoard(
                this.intent.getStringExtra("extra_from_title") ?: "公司看板",
                LastBoardStore.TYPE_CUSTOM,
                charts = chartSelected.toIntArray(),
                head = headSelected.toIntArray(),
                table = tableSelected.toIntArray(),
            ),
        )
        // Sends the same three arrays and uses the same fallbacks as the saved board, so the board
        // screen shows what was just stored.
        val intent = Intent(this, CompanyBoardActivity::class.java)
            .putExtra("extra_type", CompanyData.TYPE_CUSTOM)
            .putExtra("extra_charts", chartSelected.toIntArray())
            .putExtra("extra_head", headSelected.toIntArray())
            .putExtra("extra_table", tableSelected.toIntArray())
            .putExtra("extra_from_panel", this.intent.getStringExtra("extra_from_title") ?: "公司看板")
            .putExtra("extra_panel_type", this.intent.getStringExtra("extra_panel_type") ?: "company")
        // Each optional preset extra is passed on only when the incoming intent has it.
        this.intent.getStringExtra("extra_preset_customer")
            ?.let { intent.putExtra("extra_preset_customer", it) }
        this.intent.getStringExtra("extra_preset_customer_id")
            ?.let { intent.putExtra("extra_preset_customer_id", it) }
        this.intent.getStringExtra("extra_customer_name_field")
            ?.let { intent.putExtra("extra_customer_name_field", it) }
        this.intent.getStringExtra("extra_preset_craft")
            ?.let { intent.putExtra("extra_preset_craft", it) }
        // The department is passed on only when it is positive, so the -1 default and 0 are both
        // dropped.
        this.intent.getLongExtra("extra_preset_dept", -1L)
            .takeIf { it > 0 }
            ?.let { intent.putExtra("extra_preset_dept", it) }
        startActivity(intent)
        // Finishing this screen means going back from the board skips the config screen.
        finish()
    }
}
