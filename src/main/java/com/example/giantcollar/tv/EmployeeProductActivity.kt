/*
 * Shows one employee's products on a TV screen. It has a header with the employee's details, three
 * count buttons for today, overdue and future products, a paged product list, and the craft route
 * and blueprint of the product picked in the list. onCreate wires the views, then runs the user
 * and count fetch in one coroutine and the first page load in another. A count button changes
 * dayType and reloads page 1, and a product row starts loadCraft. listJob and craftJob hold the
 * running list and detail loads, and each new load cancels the previous one of its kind. The
 * blueprint keeps its own zoom and rotation, which are reset whenever a new image or placeholder
 * is shown.
 */
package com.example.giantcollar.tv

import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.widget.TechBgView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 员工产品页：员工信息、今日 / 逾期 / 未来计数、分页产品列表、所选产品的工艺路线与图纸。
 */
class EmployeeProductActivity : BaseActivity() {

    companion object {
        const val EXTRA_USER_ID = "extra_user_id"
        /**
         * Ten products per page, sent with each list request.
         */
        private const val PAGE_SIZE = 10L
        /** The dayType each count button chooses, with its label. */
        private val DAY_TYPES = listOf("today" to "今日", "before" to "逾期", "future" to "未来")
    }

    /**
     * Read in onCreate before any view is styled; the builder helpers pick resources from it.
     */
    private var dark = true
    private var userId = 0L
    private var nickName = ""
    /** Null lists every product of the employee; otherwise one of DAY_TYPES. */
    private var dayType: String? = null
    /**
     * page is the last page shown successfully; pages is the server's page count, 0 before the
     * first answer.
     */
    private var page = 1L
    private var pages = 0L
    /**
     * The running list and detail loads are kept so a new load can cancel the old one.
     */
    private var listJob: Job? = null
    private var craftJob: Job? = null

    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvProductTitle: TextView
    private lateinit var llProductList: LinearLayout
    private lateinit var btnPrevPage: Button
    private lateinit var btnNextPage: Button
    private lateinit var tvPageInfo: TextView
    private lateinit var tvDetailTitle: TextView
    private lateinit var tvCraftTitle: TextView
    private lateinit var llCraft: LinearLayout
    private lateinit var imgBlueprint: ImageView
    private lateinit var tvBluePlaceholder: TextView
    private val countBtns = mutableListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_product)
        // dark must be set before the buttons below are built, because rowButton reads it.
        dark = ThemeManager.isDark(this)
        // A missing id gives 0.
        userId = intent.getLongExtra(EXTRA_USER_ID, 0L)

        tvTitle = findViewById(R.id.tvTitle)
        tvSubTitle = findViewById(R.id.tvSubTitle)
        tvProductTitle = findViewById(R.id.tvProductTitle)
        llProductList = findViewById(R.id.llProductList)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
        tvPageInfo = findViewById(R.id.tvPageInfo)
        tvDetailTitle = findViewById(R.id.tvDetailTitle)
        tvCraftTitle = findViewById(R.id.tvCraftTitle)
        llCraft = findViewById(R.id.llCraft)
        imgBlueprint = findViewById(R.id.imgBlueprint)
        tvBluePlaceholder = findViewById(R.id.tvBluePlaceholder)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        val llKpis = findViewById<LinearLayout>(R.id.llKpis)
        DAY_TYPES.forEach { (type, label) ->
            val b = rowButton("$label --").apply { setOnClickListener { chooseDayType(type) } }
            (b.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
            llKpis.addView(b)
            countBtns.add(b)
        }
        // The page buttons ask for the neighbouring page and need no check of their own, since
        // loadPage ignores out-of-range numbers.
        btnPrevPage.setOnClickListener { loadPage(page - 1) }
        btnNextPage.setOnClickListener { loadPage(page + 1) }
        findViewById<Button>(R.id.btnZoomIn).setOnClickListener { zoomBlueprint(1.25f) }
        findViewById<Button>(R.id.btnZoomOut).setOnClickListener { zoomBlueprint(0.8f) }
        // Rotation adds up in 90° steps without wrapping; resetBlueprint sets it back to 0.
        findViewById<Button>(R.id.btnRotLeft).setOnClickListener { imgBlueprint.rotation -= 90f }
        findViewById<Button>(R.id.btnRotRight).setOnClickListener { imgBlueprint.rotation += 90f }
        findViewById<Button>(R.id.btnResetZoom).setOnClickListener { resetBlueprint() }

        applyTheme()
        showBlueprint(null, "请选择左侧产品")
        lifecycleScope.launch {
            val user = TvLookApi.fetchSysUserInfo(this@EmployeeProductActivity, userId)
            // On failure the title stays as the layout set it and only the subtitle reports the
            // problem; blank fields are left out of the joined detail line.
            if (user == null) {
                tvSubTitle.text = "员工信息加载失败"
            } else {
                nickName = user.nickName
                tvTitle.text = "${user.nickName} 的产品"
                tvSubTitle.text = listOf(user.deptName, user.roleName, user.account, user.phone)
                    .filter { it.isNotBlank() }.joinToString(" · ")
            }
            // The counts are read without a dayType, so one answer holds all three groups.
            val c = TvLookApi.fetchEmployeeProductCount(this@EmployeeProductActivity, userId, null)
                ?: return@launch
            // The pairs are (product count, quantity) in DAY_TYPES order, so button i gets
            // counts[i]. If the count fetch fails, the buttons keep their -- text.
            val counts = listOf(c.todayProductCount to c.todayProductNum,
                c.beforeProductCount to c.beforeProductNum, c.futureProductCount to c.futureProductNum)
            countBtns.forEachIndexed { i, b ->
                b.text = "${DAY_TYPES[i].second}  ${counts[i].first} 项 / ${counts[i].second} 件"
            }
        }
        // The list load runs alongside the user fetch, not after it.
        loadPage(1)
        countBtns.first().requestFocus()
    }

    /** A count button chooses its dayType; choosing the chosen one again lists all products. */
    private fun chooseDayType(type: String) {
        // With today chosen, pressing today again sets null and lists all products; pressing
        // overdue switches straight to it.
        dayType = if (dayType == type) null else type
        // Only the button matching dayType stays selected; null clears them all.
        countBtns.forEachIndexed { i, b -> b.isSelected = DAY_TYPES[i].first == dayType }
        // The new list starts on page 1 whatever page the old one showed.
        loadPage(1)
    }

    /** Loads page [p] of the chosen dayType; pages outside 1..pages are not requested. */
    private fun loadPage(p: Long) {
        // Before the first answer pages is 0, so maxOf still lets page 1 through. With 3 pages,
        // pressing next on page 3 asks for page 4, and the call returns here.
        if (p < 1 || p > maxOf(pages, 1L)) return
        // A list load still running is cancelled so the newer request decides what the list shows.
        listJob?.cancel()
        listJob = lifecycleScope.launch {
            // The list title and the loading text change before the request is made.
            val name = DAY_TYPES.firstOrNull { it.first == dayType }?.second ?: "全部"
            tvProductTitle.text = "产品列表（$name）"
            tvPageInfo.text = "加载中…"
            val res = TvLookApi.fetchEmployeeProductList(this@EmployeeProductActivity, userId, p, PAGE_SIZE, dayType)
            if (res == null) {
                tvPageInfo.text = "加载失败"
                return@launch
            }
            // page and pages change only on success, so after a failure the buttons still step
            // from the last page shown.
            page = p
            pages = res.pages
            tvPageInfo.text = "第 $page / ${maxOf(pages, 1L)} 页  共 ${res.total} 条"
            // Buttons past either end are only dimmed; they stay clickable, and the guard above
            // drops the request.
            btnPrevPage.alpha = if (page > 1) 1f else 0.4f
            btnNextPage.alpha = if (page < pages) 1f else 0.4f
            llProductList.removeAllViews()
            if (res.records.isEmpty()) llProductList.addView(label("暂无产品"))
            res.records.forEach { r ->
                llProductList.addView(rowButton(
                    "${r.code}  ${r.name}  ${r.figureNumber}\n" +
                        "${r.num}${r.unit} · 待产 ${r.produceToboNum} · 交期 ${r.deliverDate.take(10)} · ${r.craftName}"
                ).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setOnClickListener {
                        // Clearing every row first leaves only the clicked row selected.
                        for (i in 0 until llProductList.childCount) llProductList.getChildAt(i).isSelected = false
                        isSelected = true
                        loadCraft(r)
                    }
                })
            }
        }
    }

    /** Shows the craft route and the blueprint of [row]'s product. */
    private fun loadCraft(row: TvLookApi.ProductRow) {
        craftJob?.cancel()
        craftJob = lifecycleScope.launch {
            tvDetailTitle.text = "${row.code}  ${row.name}"
            tvCraftTitle.text = "工艺路线"
            llCraft.removeAllViews()
            // The old route and image are cleared before fetching, so nothing of the previous
            // product remains while the new one loads.
            showBlueprint(null, "加载中…")
            val d = TvLookApi.fetchEmployeeProductCraft(this@EmployeeProductActivity, row.productId)
            if (d == null) {
                llCraft.addView(label("工艺路线加载失败"))
                showBlueprint(null, "图纸加载失败")
                return@launch
            }
            // The fetched detail replaces the title taken from the list row.
            tvDetailTitle.text = "${d.code}  ${d.name}  ${d.figureNumber} · ${d.statusstr} · " +
                "${d.num}${d.unit}（待产 ${d.produceToboNum}） · 工艺版本 ${d.routingVersion}"
            tvCraftTitle.text = "工艺路线（${d.craftList.size} 道）"
            if (d.craftList.isEmpty()) llCraft.addView(label("暂无工序"))
            d.craftList.forEachIndexed { i, c ->
                val state = when (c.state) { 0 -> "未开始"; 1 -> "进行中"; 2 -> "已完成"; else -> "状态 ${c.state}" }
                // Only the employee's own steps show the nickname, and only once the user fetch
                // has filled it; other steps show the staff id.
                val staff = if (c.staff == userId && nickName.isNotEmpty()) nickName else "员工 ${c.staff}"
                llCraft.addView(label("${i + 1}. ${c.craftName}   $state   $staff"))
            }
            if (d.blueprint.isBlank()) {
                showBlueprint(null, "该产品暂无图纸")
                return@launch
            }
            // The blueprint path is appended to the server base address; a null bitmap makes
            // showBlueprint show the failure text.
            val bmp = loadBlueprintBitmap(ServerConfig.getFullUrl(this@EmployeeProductActivity) + d.blueprint)
            showBlueprint(bmp, "图纸加载失败")
        }
    }

    /** Shows [bmp] at its reset size, or [placeholder] when there is none. */
    private fun showBlueprint(bmp: Bitmap?, placeholder: String) {
        // Every image change also resets zoom and rotation, so a new drawing starts unscaled and
        // upright.
        imgBlueprint.setImageBitmap(bmp)
        resetBlueprint()
        // INVISIBLE keeps the image's space in the layout while the placeholder is shown.
        imgBlueprint.visibility = if (bmp == null) View.INVISIBLE else View.VISIBLE
        tvBluePlaceholder.visibility = if (bmp == null) View.VISIBLE else View.GONE
        tvBluePlaceholder.text = placeholder
    }

    /** Zoom stays within 0.5x..4x. */
    private fun zoomBlueprint(factor: Float) {
        // scaleX serves as the current zoom for both axes. Zoom in goes 1 → 1.25 → 1.5625; at 4 a
        // further zoom in gives 5, held to 4; at 0.5 a zoom out gives 0.4, held to 0.5.
        val s = (imgBlueprint.scaleX * factor).coerceIn(0.5f, 4f)
        imgBlueprint.scaleX = s
        imgBlueprint.scaleY = s
    }

    private fun resetBlueprint() {
        imgBlueprint.scaleX = 1f
        imgBlueprint.scaleY = 1f
        imgBlueprint.rotation = 0f
    }

    /**
     * Dark mode uses a fixed light colour; light mode uses the primary text colour resource.
     */
    private fun textColor(): Int =
        if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary)

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(textColor())
        setPadding(dp(8), dp(6), dp(8), dp(6))
    }

    /** A focusable choice row: count buttons and product rows, shown selected when chosen. */
    private fun rowButton(text: String) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        setBackgroundResource(if (dark) R.drawable.bg_tag_choice_dark else R.drawable.bg_tag_choice)
        setTextColor(ContextCompat.getColorStateList(this@EmployeeProductActivity,
            if (dark) R.color.btn_text_tag_dark else R.color.btn_text_tag))
        // Rows fill the width and are separated by small margins; the count buttons change this to
        // weighted widths.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(4), dp(3), dp(4), dp(3)) }
    }

    /**
     * Light and dark each pick from paired resources; every button on the page gets the same
     * background and text colours.
     */
    private fun applyTheme() {
        findViewById<View>(R.id.rootPanel)
            .setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        val techBg = findViewById<TechBgView>(R.id.techBg)
        techBg.visibility = View.VISIBLE
        techBg.setGridEnabled(false)
        if (!dark) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        }
        val btnBg = if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light
        val btnText = ContextCompat.getColorStateList(this, if (dark) R.color.btn_text_tech else R.color.btn_text_secondary)
        listOf(R.id.btnBack, R.id.btnPrevPage, R.id.btnNextPage, R.id.btnZoomIn, R.id.btnZoomOut,
            R.id.btnRotLeft, R.id.btnRotRight, R.id.btnResetZoom).forEach {
            findViewById<Button>(it).apply { setBackgroundResource(btnBg); setTextColor(btnText) }
        }
        findViewById<Button>(R.id.btnBack).setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company, 0, 0, 0
        )
        val panelBg = if (dark) R.drawable.bg_stat_card_dark else R.drawable.bg_stat_card
        listOf(R.id.llLeft, R.id.llDetail).forEach { findViewById<View>(it).setBackgroundResource(panelBg) }
        listOf(tvTitle, tvProductTitle, tvDetailTitle, tvCraftTitle, findViewById(R.id.tvBlueTitle))
            .forEach { it.setTextColor(textColor()) }
        val secondary = if (dark) 0xFF8EC8E8.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary)
        listOf(tvSubTitle, tvPageInfo, tvBluePlaceholder).forEach { it.setTextColor(secondary) }
    }

    /**
     * Converts dp to pixels and drops the fraction, so 3dp at density 1.5 gives 4.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
