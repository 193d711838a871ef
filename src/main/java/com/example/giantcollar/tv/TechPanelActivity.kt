/*
 * Builds a TV dashboard of four rate rings, six stat cards and two trend charts, and fills them
 * from four TvLookApi requests for the selected time type. onCreate reads the theme before
 * building anything, because every view factory and applyTheme branch on it. The rings and cards
 * go into lists whose order must match the value lists in bindRings and bindCards. load cancels
 * any earlier load and starts the four fetches as concurrent children of one job. The inner query
 * popup edits timeType and calls load again when confirmed.
 */
package com.example.giantcollar.tv

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.widget.RingProgressView
import com.example.giantcollar.tv.widget.TechBgView
import com.example.giantcollar.tv.widget.TrendChartView
import com.example.giantcollar.tv.widget.TvCardView
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Time type: workshop delivery time vs customer delivery time. */
private const val TIME_TYPE_WORKSHOP = 0
/**
 * Each time-type constant is the index of its display name in TIME_TYPE_NAMES and is also the type
 * value passed to every request in load.
 */
private const val TIME_TYPE_CUSTOMER = 1
private val TIME_TYPE_NAMES = arrayOf("车间交货时间", "客户交货时间")
private const val DELIVER_RATE_TITLE = "准时交货率"

/** Data dashboard: rate rings, stat cards, order and delivery trends. */
class TechPanelActivity : BaseActivity() {

    /** One rate ring with its percentage and counts. */
    private class RingCell(val ring: RingProgressView, val percent: TextView, val counts: TextView)

    private lateinit var root: FrameLayout
    private lateinit var btnQuery: Button
    private lateinit var tvSubTitle: TextView
    private lateinit var chart1: TrendChartView
    private lateinit var chart2: TrendChartView
    /**
     * Filled by ringCell in creation order, and bindRings reads its rates and counts by the same
     * position, so the four titles in onCreate and those lists must stay in the same order.
     */
    private val rings = mutableListOf<RingCell>()
    /**
     * Same order as STAT_TITLES, matched position by position with the values list in bindCards.
     */
    private val cards = mutableListOf<TvCardView>()
    /** Read once in onCreate: the theme can't change while this screen is open. */
    private var dark = true
    /**
     * Changed only when the popup is confirmed, and load reads it once per call.
     */
    private var timeType = TIME_TYPE_WORKSHOP
    /**
     * Parent of the four fetch coroutines of the latest load, kept so the next load can cancel
     * them.
     */
    private var loadJob: Job? = null

    companion object {
        private val STAT_TITLES = arrayOf("产品总数", "待生产订单", "生产中订单", "已完成订单", "待质检数量", "待出库数量")

        /** The server sends rates as percentages (87.5 means 87.5%); a ring takes 0..1. */
        internal fun ringProgress(rate: Double): Float = (rate / 100).toFloat()
    }

    /** Time-type query popup, laid over the screen; its content keeps focus inside it. */
    inner class TechQueryPopup {
        /**
         * Starts from the current time type, and a new popup is built on every click, so a
         * cancelled choice is forgotten.
         */
        private var chosen = timeType
        /**
         * The content holds this popup so it can call hide(false) when BACK is pressed.
         */
        private val content = TechQueryPopupContent(this@TechPanelActivity, this)
        /**
         * Button i selects time type i, which relies on TIME_TYPE_NAMES being in the same order as
         * the TIME_TYPE constants.
         */
        private val choices: List<Button> = TIME_TYPE_NAMES.mapIndexed { i, name -> tagButton(name) { chosen = i; markChoices() } }

        init {
            content.orientation = LinearLayout.VERTICAL
            content.setBackgroundResource(if (dark) R.drawable.bg_tv_card else R.drawable.bg_stat_card)
            content.setPadding(dp(24), dp(16), dp(24), dp(16))
            content.addView(label("时间类型", 16f, textColor()))
            content.addView(buttonRow(choices))
            // Confirm applies the choice and reloads, while cancel closes and changes nothing.
            content.addView(buttonRow(listOf(tagButton("确定") { hide(true) }, tagButton("取消") { hide(false) })))
            // Highlights the starting choice before the popup is shown.
            markChoices()
        }

        fun show() {
            // Added as the last child of the root FrameLayout, so it draws centered above the
            // dashboard.
            root.addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Focus starts on the selected option, so the remote lands inside the popup and the
            // content's key trapping applies.
            choices[chosen].requestFocus()
        }

        /** true takes the chosen time type and reloads; false closes with nothing changed. */
        fun hide(apply: Boolean) {
            // Removing the popup drops its focus, so focus is handed back to the query button that
            // opened it.
            root.removeView(content)
            btnQuery.requestFocus()
            if (apply) {
                timeType = chosen
                load()
            }
        }

        private fun markChoices() = choices.forEachIndexed { i, b -> b.isSelected = i == chosen }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech_panel)
        // Read before any view is built, because label colors, tagButton, ringCell and applyTheme
        // all choose colors or backgrounds from it.
        dark = ThemeManager.isDark(this)
        root = findViewById(R.id.rootTech)
        btnQuery = findViewById(R.id.btnQuery)
        tvSubTitle = findViewById(R.id.tvSubTitle)
        chart1 = findViewById(R.id.chart1)
        chart2 = findViewById(R.id.chart2)

        val llRings = findViewById<LinearLayout>(R.id.llRings)
        // Zero width with weight 1 shares the row equally among the four rings.
        listOf("完成率", "检测合格率", DELIVER_RATE_TITLE, "留存率").forEach {
            llRings.addView(ringCell(it), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        val llStatCards = findViewById<LinearLayout>(R.id.llStatCards)
        STAT_TITLES.forEach {
            // Each card shows "--" until bindCards receives data.
            val card = TvCardView(this).apply { setTitle(it); setValue("--") }
            cards.add(card)
            llStatCards.addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                .apply { setMargins(dp(6), 0, dp(6), 0) })
        }
        val llChart1 = findViewById<LinearLayout>(R.id.llChart1)
        val llChart2 = findViewById<LinearLayout>(R.id.llChart2)
        // Index 0 puts each chart title first in its layout, before the children the layout
        // already has.
        llChart1.addView(label("订购趋势", 15f, textColor()), 0)
        llChart2.addView(label("出库趋势", 15f, textColor()), 0)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        btnQuery.setOnClickListener { TechQueryPopup().show() }
        // Runs after the cards exist, because the light theme restyles each of them.
        applyTheme(listOf(llRings, llChart1, llChart2))
        // After the first layout, which would otherwise give focus to the first button.
        btnQuery.post { btnQuery.requestFocus() }
        // The first load uses the workshop time type.
        load()
    }

    /** (Re)loads all four figures with the current time type over specsJanToThisMonth(). */
    private fun load() {
        // specsJanToThisMonth returns null for both bounds, and these are passed unchanged to all
        // four requests.
        val (start, end) = specsJanToThisMonth()
        // Captured once, so the subtitle and all four requests use the same time type even if the
        // popup changes it meanwhile.
        val type = timeType
        tvSubTitle.text = TIME_TYPE_NAMES[type]
        // A reload drops the answers still on their way for the previous time type.
        loadJob?.cancel()
        // The four fetches run concurrently as children of this job. Cancelling the job cancels
        // every child, and each child binds its own result when it arrives, in any order.
        loadJob = lifecycleScope.launch {
            launch { bindRings(TvLookApi.fetchDashboardStatistics(this@TechPanelActivity, start, end, type)) }
            launch { bindCards(TvLookApi.fetchPanelStatistics(this@TechPanelActivity, start, end, type)) }
            launch {
                val order = TvLookApi.fetchOrderTrend(this@TechPanelActivity, start, end, type)
                // Both series share the day axis, and each map yields one value per day in the
                // same order.
                chart1.setData(order.map { it.day }, listOf(
                    TrendChartView.Series("订单数", color(R.color.tech_cyan), order.map { it.orderNum }),
                    TrendChartView.Series("产品项", color(R.color.tech_purple), order.map { it.productNum })))
            }
            launch {
                val deliver = TvLookApi.fetchDeliveryTrend(this@TechPanelActivity, start, end, type)
                chart2.setData(deliver.map { it.day }, listOf(
                    TrendChartView.Series("出库数", color(R.color.tech_green), deliver.map { it.deliver }),
                    TrendChartView.Series("签收数", color(R.color.tech_blue), deliver.map { it.signNum }),
                    TrendChartView.Series("退货数", color(R.color.tech_red), deliver.map { it.returnNum })))
            }
        }
    }

    /** Null (a failed request) shows empty rings and "--". */
    private fun bindRings(d: TvLookApi.DashboardStatistics?) {
        // Order matches the ring titles: completion, testing pass, on-time delivery, retention.
        val rates = listOf(d?.completionRate, d?.testingPercentage, d?.deliverPercentage, d?.retentionRate)
        // A failed request gives one "--" per ring. Otherwise each text shows, on two lines, the
        // counts behind the matching rate.
        val counts = if (d == null) List(rings.size) { "--" } else listOf(
            "生产 ${d.productionNum}  已产 ${d.producedNum}\n关闭 ${d.closeNum}  未产 ${d.notProducedNum}",
            "检测 ${d.testingNum}  合格 ${d.testingThroughNum}\n不合格 ${d.testingNotNum}",
            "应交 ${d.demandNum}  准时 ${d.onTimeNum}\n待交 ${d.deliverWaitNum}",
            "出库 ${d.deliverTotalNum}  签收 ${d.receivedNum}\n退货 ${d.returnGoodsNum}")
        rings.forEachIndexed { i, cell ->
            cell.ring.setProgress(ringProgress(rates[i] ?: 0.0))
            // Locale.US keeps a dot as the decimal separator, so 87.46 shows as "87.5%" and null
            // shows as "--".
            cell.percent.text = rates[i]?.let { String.format(Locale.US, "%.1f%%", it) } ?: "--"
            cell.counts.text = counts[i]
        }
    }

    private fun bindCards(s: TvLookApi.DeptStatistics?) {
        // Same order as STAT_TITLES. A null response turns every value into "--", and a single
        // null field does the same for its own card.
        val values = listOf(s?.total, s?.waitOrderNum, s?.producingOrderNum, s?.doneOrderNum,
            s?.testingToboNum, s?.deliverToboNum)
        cards.forEachIndexed { i, card -> card.setValue(values[i]?.toString() ?: "--") }
    }

    private fun ringCell(title: String): View {
        // The percent text takes the theme's accent color and the counts take the dim color.
        val cell = RingCell(RingProgressView(this),
            label("--", 20f, color(if (dark) R.color.tech_cyan else R.color.tech_blue)),
            label("--", 12f, dimColor()))
        // Registered here, so the ring order is the order in which ringCell is called.
        rings.add(cell)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(FrameLayout(context).apply {
                addView(cell.ring)
                addView(cell.percent)
            }, LinearLayout.LayoutParams(dp(104), dp(104)))
            addView(label(title, 14f, textColor()))
            addView(cell.counts)
        }
    }

    private fun label(text: String, sp: Float, color: Int) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        gravity = Gravity.CENTER
    }

    private fun tagButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
        setBackgroundResource(if (dark) R.drawable.bg_tag_choice_dark else R.drawable.bg_tag_choice)
        // A color state list, so the text color can follow view states such as the selection that
        // markChoices sets.
        setTextColor(ContextCompat.getColorStateList(context, if (dark) R.color.btn_text_tag_dark else R.color.btn_text_tag))
    }

    private fun buttonRow(buttons: List<View>) = LinearLayout(this).apply {
        gravity = Gravity.CENTER
        buttons.forEach {
            // Each button gets a fixed 150 by 44 dp box with 8 dp margins on every side.
            addView(it, LinearLayout.LayoutParams(dp(150), dp(44)).apply { setMargins(dp(8), dp(8), dp(8), dp(8)) })
        }
    }

    /** Backdrop, buttons, panels, cards and texts of the layout in the saved theme, as on the other screens. */
    private fun applyTheme(panels: List<View>) {
        root.setBackgroundResource(if (dark) R.drawable.bg_tech_page else R.drawable.bg_home_light)
        val techBg = findViewById<TechBgView>(R.id.techBg)
        techBg.setGridEnabled(false)
        if (!dark) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        }
        val btnBack = findViewById<Button>(R.id.btnBack)
        listOf(btnBack, btnQuery).forEach {
            it.setBackgroundResource(if (dark) R.drawable.bg_tech_btn else R.drawable.bg_panel_btn_unified_light)
            it.setTextColor(ContextCompat.getColorStateList(this, if (dark) R.color.btn_text_tech else R.color.btn_text_secondary))
        }
        btnBack.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company, 0, 0, 0)
        btnQuery.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_tech, 0, 0, 0)
        findViewById<TextView>(R.id.tvTitle).setTextColor(textColor())
        tvSubTitle.setTextColor(color(if (dark) R.color.tech_cyan else R.color.tv_text_primary))
        // Only the ring row and the two chart containers get panel backgrounds, and the stat cards
        // are styled separately below.
        panels.forEach { it.setBackgroundResource(if (dark) R.drawable.bg_tech_card else R.drawable.bg_stat_card) }
        listOf(chart1, chart2).forEach { it.textColor = dimColor() }
        // TvCardView's own look is the dark one.
        if (!dark) cards.forEach {
            it.setBackgroundResource(R.drawable.bg_panel_btn_unified_light)
            it.findViewById<TextView>(R.id.tv_card_title).setTextColor(textColor())
            it.findViewById<TextView>(R.id.tv_card_value).setTextColor(textColor())
        }
    }

    private fun textColor() = color(if (dark) R.color.tech_text else R.color.tv_text_primary)

    private fun dimColor() = color(if (dark) R.color.tech_text_dim else R.color.tv_text_secondary)

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    /**
     * Truncates toward zero. 24 dp at density 1.5 gives 36 px, and 6 dp at 1.33 gives 7 because
     * 7.98 is cut down.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
