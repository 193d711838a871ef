package com.example.giantcollar.tv

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.ListPanelData.TYPE_CUSTOMER
import com.example.giantcollar.tv.ListPanelData.TYPE_DEPT
import com.example.giantcollar.tv.ListPanelData.TYPE_EMPLOYEE
import com.example.giantcollar.tv.widget.TechBgView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 部门 / 员工 / 工艺 / 客户列表看板（extra_type）：标题、总数、KPI 与列表；行可进入下一级页面。
 * 员工看板可按部门查询（extra_preset_dept 为预设部门）。
 */
class ListPanelActivity : BaseActivity() {

    /** 部门查询弹窗：选中一项即应用并重新加载；Back 或 hide(false) 原样关闭。 */
    inner class ListQueryPopup {
        private var dialog: Dialog? = null
        private var picked: Long? = null

        fun show() {
            val content = ListQueryContentLayout(this@ListPanelActivity, this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(if (dark) R.drawable.bg_tech_card else R.drawable.bg_stat_card)
                setPadding(dp(24), dp(16), dp(24), dp(16))
                addView(text("选择部门", 18f, textColor(), bold = true))
            }
            val list = LinearLayout(this@ListPanelActivity).apply { orientation = LinearLayout.VERTICAL }
            content.addView(ScrollView(this@ListPanelActivity).apply { addView(list) })
            val choices = listOf<Pair<Long?, String>>(null to "全部部门") +
                deptOptions.map { it.id to "${it.name}（${it.number}人）" }
            for ((id, label) in choices) {
                val b = Button(this@ListPanelActivity).apply {
                    text = label
                    isSelected = id == deptId
                    setOnClickListener { picked = id; hide(true) }
                }
                styleButton(b)
                list.addView(b, LinearLayout.LayoutParams(dp(260), dp(40)).apply { topMargin = dp(8) })
            }
            dialog = Dialog(this@ListPanelActivity).apply {
                setContentView(content)
                window?.setBackgroundDrawable(ColorDrawable(0))
                show()
            }
            // 焦点落在当前部门上（窗口接上之后）
            val current = (0 until list.childCount).map { list.getChildAt(it) }.let { bs -> bs.firstOrNull { it.isSelected } ?: bs[0] }
            current.post { current.requestFocus() }
        }

        fun hide(apply: Boolean) {
            dialog?.dismiss()
            dialog = null
            if (apply && picked != deptId) {
                deptId = picked
                load()
            }
        }
    }

    /** 一行：各列文字、点击整行打开的页面、操作列（actionIndex）打开的页面。 */
    private class Row(val cells: List<String>, val open: Intent, val action: Intent? = null)

    companion object {
        /** The statistics field named [key] (a KPI's apiKey) as shown; null for a name it lacks. */
        internal fun statValue(s: TvLookApi.DeptStatistics, key: String): String? = when (key) {
            "total" -> s.total
            "sysUserNum" -> s.sysUserNum
            "realityUserNum" -> s.realityUserNum
            "userTotal" -> s.userTotal
            "waitOrderNum" -> s.waitOrderNum
            "waitOrderProductNum" -> s.waitOrderProductNum
            "waitOrderProductSum" -> s.waitOrderProductSum
            "producingOrderNum" -> s.producingOrderNum
            "producingOrderProductNum" -> s.producingOrderProductNum
            "producingOrderProductSum" -> s.producingOrderProductSum
            "doneOrderNum" -> s.doneOrderNum
            "doneOrderProductNum" -> s.doneOrderProductNum
            "doneOrderProductSum" -> s.doneOrderProductSum
            "testingToboOrderNum" -> s.testingToboOrderNum
            "testingToboCount" -> s.testingToboCount
            "testingToboNum" -> s.testingToboNum
            "deliverToboOrderNum" -> s.deliverToboOrderNum
            "deliverToboCount" -> s.deliverToboCount
            "deliverToboNum" -> s.deliverToboNum
            "reportItemNum" -> s.reportItemNum
            "reportNum" -> num(s.reportNum)
            "reportOrderNum" -> s.reportOrderNum
            else -> null
        }?.toString()

        /** Whole quantities without ".0". */
        private fun num(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

        /** A table cell: orders / items / quantity, in the order of the KPI value and its subs. */
        private fun trio(orders: Long, items: Long, sum: Any) = "$orders / $items / $sum"
    }

    private lateinit var type: String
    private lateinit var panel: ListPanelData.Panel
    private lateinit var btnBack: Button
    private lateinit var btnQuery: Button
    private lateinit var tvSubtitle: TextView
    private lateinit var tvDeptBadge: TextView
    private lateinit var llKpis: LinearLayout
    private lateinit var llHeader: LinearLayout
    private lateinit var llContent: LinearLayout
    private var dark = true
    private var deptId: Long? = null
    private var deptOptions = emptyList<TvLookApi.DeptOption>()
    private var loadJob: Job? = null
    private val popup = ListQueryPopup()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_panel)
        // ListPanelData.panel gives the process panel for any other type; the loads below do too.
        type = intent.getStringExtra("extra_type").orEmpty()
        panel = ListPanelData.panel(type)
        dark = ThemeManager.isDark(this)
        deptId = intent.getLongExtra("extra_preset_dept", -1L).takeIf { it > 0 }

        btnBack = findViewById(R.id.btnBack)
        btnQuery = findViewById(R.id.btnQuery)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvDeptBadge = findViewById(R.id.tvDeptBadge)
        llKpis = findViewById(R.id.llKpis)
        llHeader = findViewById(R.id.llHeader)
        llContent = findViewById(R.id.llContent)

        findViewById<TextView>(R.id.tvTitle).text = panel.title
        tvSubtitle.text = panel.subtitle
        // 部门查询只在员工看板
        val byDept = if (type == TYPE_EMPLOYEE) View.VISIBLE else View.GONE
        btnQuery.visibility = byDept
        tvDeptBadge.visibility = byDept
        btnBack.setOnClickListener { finish() }
        btnQuery.setOnClickListener { popup.show() }
        applyTheme()
        panel.columns.forEachIndexed { i, col ->
            llHeader.addView(text(col, 14f, labelColor(), Gravity.CENTER, bold = true),
                LinearLayout.LayoutParams(0, dp(36), panel.colWeights[i]))
        }
        btnBack.requestFocus()
        load()
    }

    private fun load() {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            val ctx = this@ListPanelActivity
            val stats = when (type) {
                TYPE_DEPT -> TvLookApi.fetchDeptStatistics(ctx)
                TYPE_EMPLOYEE -> TvLookApi.fetchSysUserStatistics(ctx, deptId)
                TYPE_CUSTOMER -> TvLookApi.fetchCustomerStatistics(ctx)
                else -> TvLookApi.fetchCraftStatistics(ctx)
            }
            val rows = when (type) {
                TYPE_DEPT -> TvLookApi.fetchDeptList(ctx).map { d ->
                    Row(
                        listOf(d.name, "${d.newNumber}", "${d.number}",
                            trio(d.waitOrderNum, d.waitOrderProductNum, d.waitOrderProductSum),
                            trio(d.producingOrderNum, d.producingOrderProductNum, d.producingOrderProductSum),
                            trio(d.doneOrderNum, d.doneOrderProductNum, d.doneOrderProductSum)),
                        boardIntent(d.name).putExtra("extra_preset_dept", d.id),
                        // 系统人数 → 该部门的员工列表
                        Intent(ctx, ListPanelActivity::class.java)
                            .putExtra("extra_type", TYPE_EMPLOYEE).putExtra("extra_preset_dept", d.id)
                    )
                }
                TYPE_EMPLOYEE -> {
                    if (deptOptions.isEmpty()) deptOptions = TvLookApi.fetchDeptOptions(ctx)
                    TvLookApi.fetchSysUserList(ctx, deptId).map { u ->
                        Row(
                            listOf(u.account, u.nickName, u.deptName, u.roleName,
                                trio(u.waitOrderNum, u.waitOrderProductNum, u.waitOrderProductSum),
                                trio(u.producingOrderNum, u.producingOrderProductNum, u.producingOrderProductSum),
                                trio(u.doneOrderNum, u.doneOrderProductNum, u.doneOrderProductSum),
                                trio(u.reportOrderNum, u.reportItemNum, num(u.reportNum))),
                            Intent(ctx, EmployeeProductActivity::class.java)
                                .putExtra(EmployeeProductActivity.EXTRA_USER_ID, u.id)
                        )
                    }
                }
                TYPE_CUSTOMER -> {
                    // 客户列表只带 id，名称取自客户信息
                    val infos = TvLookApi.fetchCustomerInfoList(ctx).associateBy { it.id }
                    TvLookApi.fetchCustomerList(ctx).map { c ->
                        val name = infos[c.id]?.referred.orEmpty()
                        Row(
                            listOf(name, infos[c.id]?.referredAdd.orEmpty(),
                                trio(c.waitOrderNum, c.waitOrderProductNum, c.waitOrderProductSum),
                                trio(c.producingOrderNum, c.producingOrderProductNum, c.producingOrderProductSum),
                                trio(c.doneOrderNum, c.doneOrderProductNum, c.doneOrderProductSum),
                                trio(c.testingToboOrderNum, c.testingToboCount, c.testingToboNum),
                                trio(c.deliverToboOrderNum, c.deliverToboCount, c.deliverToboNum)),
                            boardIntent(name).putExtra("extra_preset_customer", name)
                                .putExtra("extra_preset_customer_id", c.id)
                                .putExtra("extra_customer_name_field", "referred")
                        )
                    }
                }
                else -> TvLookApi.fetchCraftList(ctx).map { c ->
                    Row(
                        listOf(c.name, c.code, c.abbreviations,
                            trio(c.waitOrderNum, c.waitOrderProductNum, c.waitOrderProductSum),
                            trio(c.producingOrderNum, c.producingOrderProductNum, c.producingOrderProductSum),
                            trio(c.doneOrderNum, c.doneOrderProductNum, c.doneOrderProductSum)),
                        boardIntent(c.name).putExtra("extra_preset_craft", c.id)
                    )
                }
            }
            bind(stats, rows)
        }
    }

    /** The company panel for one dept / process / customer row. */
    private fun boardIntent(title: String): Intent = Intent(this, CompanyPanelActivity::class.java)
        .putExtra("extra_panel_type", type)
        .putExtra(CompanyPanelActivity.EXTRA_FROM_TITLE, title)

    private fun bind(stats: TvLookApi.DeptStatistics?, rows: List<Row>) {
        tvSubtitle.text = "${panel.subtitle}：${stats?.total ?: "--"}"
        tvDeptBadge.text = deptOptions.find { it.id == deptId }?.name ?: "全部部门"
        llKpis.removeAllViews()
        panel.kpis.forEachIndexed { i, k ->
            llKpis.addView(kpiCell(k, stats), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                .apply { if (i > 0) marginStart = dp(12) })
        }
        llContent.removeAllViews()
        rows.forEach {
            llContent.addView(rowView(it), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }
        if (rows.isEmpty()) {
            llContent.addView(text("暂无数据", 16f, labelColor(), Gravity.CENTER),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)))
        } else {
            llContent.getChildAt(0).requestFocus()
        }
    }

    /** A KPI: label, value with unit, subs. The KPI without apiKey shows its subs as the value. */
    private fun kpiCell(k: ListPanelData.Kpi, s: TvLookApi.DeptStatistics?): View {
        val value = { key: String -> s?.let { statValue(it, key) } ?: k.value }
        val big = k.apiKey?.let(value) ?: k.subs.joinToString(" / ") { value(it.apiKey) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(if (dark) R.drawable.bg_stat_card_dark else R.drawable.bg_stat_card)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addView(text(k.label.ifEmpty { k.subs.joinToString(" / ") { it.label } }, 14f, labelColor()))
            val withUnit = SpannableStringBuilder(big)
                .append(" " + k.unit, RelativeSizeSpan(0.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            addView(text(withUnit, 26f, ContextCompat.getColor(context, k.colorRes), bold = true))
            if (k.apiKey != null) k.subs.forEach { sub ->
                addView(text("${sub.label} ${value(sub.apiKey)}", 13f, ContextCompat.getColor(context, sub.colorRes)))
            }
        }
    }

    private fun rowView(r: Row): View = LinearLayout(this).apply {
        id = View.generateViewId()
        isFocusable = true
        gravity = Gravity.CENTER_VERTICAL
        isBaselineAligned = false
        setBackgroundResource(if (dark) R.drawable.bg_settings_row else R.drawable.bg_settings_row_light)
        setOnClickListener { startActivity(r.open) }
        r.cells.forEachIndexed { i, cell ->
            val tv = text(cell, 15f, 0, Gravity.CENTER)
            val lp = LinearLayout.LayoutParams(0, dp(44), panel.colWeights[i])
            if (i == panel.actionIndex && r.action != null) {
                // The action cell is focusable inside the focusable row: Right / Left move between them.
                tv.id = View.generateViewId()
                tv.isFocusable = true
                styleButton(tv)
                tv.setOnClickListener { startActivity(r.action) }
                nextFocusRightId = tv.id
                tv.nextFocusLeftId = id
                lp.height = dp(36)
                lp.setMargins(0, dp(4), 0, dp(4))
            } else {
                // Cells take the row's focus state, so their text stays readable on the focused row.
                tv.isDuplicateParentStateEnabled = true
                if (i == panel.statusIndex) tv.setTextColor(ContextCompat.getColor(context, ListPanelData.statusColorRes(cell)))
                else tv.setTextColor(ContextCompat.getColorStateList(context,
                    if (dark) R.color.settings_label_dark else R.color.settings_label_light))
            }
            addView(tv, lp)
        }
    }

    private fun applyTheme() {
        findViewById<View>(R.id.rootPanel)
            .setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        findViewById<TechBgView>(R.id.techBg).apply {
            setGridEnabled(false)
            if (!dark) {
                setAccent(0xFF2E9DFF.toInt())
                setStyle(TechBgView.Style.GRID)
            }
        }
        styleButton(btnBack)
        styleButton(btnQuery)
        btnBack.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company, 0, 0, 0
        )
        findViewById<TextView>(R.id.tvTitle).setTextColor(textColor())
        tvSubtitle.setTextColor(if (dark) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary))
        tvDeptBadge.setTextColor(textColor())
        findViewById<TextView>(R.id.tvHint).setTextColor(labelColor())
    }

    private fun styleButton(b: TextView) {
        b.setBackgroundResource(if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light)
        b.setTextColor(ContextCompat.getColorStateList(this, if (dark) R.color.btn_text_tech else R.color.btn_text_secondary))
    }

    private fun textColor(): Int = if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary)

    private fun labelColor(): Int = if (dark) 0xFF8EC8E8.toInt() else 0xFF5A7A8A.toInt()

    private fun text(s: CharSequence, sp: Float, color: Int, gravity: Int = Gravity.START, bold: Boolean = false) =
        TextView(this).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            this.gravity = gravity or Gravity.CENTER_VERTICAL
            if (bold) setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
