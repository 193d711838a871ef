/*
 * Shows a header row and a left label column of task names around a 6x6 grid of focusable cells,
 * and each cell opens CompanyBoardActivity with one or two 1-based task numbers as its charts.
 * onCreate binds the views, builds the grid, loads the saved last board for the panel type, binds
 * its shortcut button and links D-pad focus. It configures the dashed overlay after the first
 * layout pass, then applies the theme. openBoard saves the chosen charts to LastBoardStore before
 * launching, and onResume reloads that store so the shortcut, focus links and theme follow what
 * was last opened. A main-looper handler updates a clock every second until onDestroy clears it,
 * and preset extras from the launching intent are copied onto every intent this screen starts.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.giantcollar.tv.widget.DashedGridOverlay
import com.example.giantcollar.tv.widget.TechBgView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 通用看板面板页面（按 panel_type 区分）
 */
class CompanyPanelActivity : BaseActivity() {

    /**
     * Every lateinit view is assigned in onCreate before the first applyTheme call or any click
     * can reach it; dashedGridOverlay is assigned after the grid is built but still before
     * applyTheme reads it.
     */
    private lateinit var root: View
    private lateinit var techBg: TechBgView
    private lateinit var dashedGridOverlay: DashedGridOverlay
    private lateinit var btnBack: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var btnCustom: Button
    private lateinit var btnLastBoard: Button

    private lateinit var tvClockDate: TextView
    private lateinit var tvClockTime: TextView

    // gridBtns[row][col]，row=0..5，col=0..5
    private val gridBtns = mutableListOf<List<Button>>()
    // X 轴在首行标题（表头6个）
    private val headerBtns = mutableListOf<Button>()
    // Y 轴（最左侧6个）
    private val labelBtns = mutableListOf<Button>()
    /**
     * Null means nothing is stored for this panel type, which hides btnLastBoard, sends focus past
     * it and leaves it out of theming; onResume compares it with a fresh load using !=, so
     * LastBoard equality decides whether those parts are rebuilt.
     */
    private var lastBoard: LastBoardStore.LastBoard? = null

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Both formatters are pinned to the Asia/Shanghai zone whatever the device zone is, and
     * Locale.US keeps the digits ASCII.
     */
    private val clockDateFmt = SimpleDateFormat("yy/MM/dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    private val clockTimeFmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    /**
     * The runnable reposts itself with a 1000 ms delay on the main looper, so it keeps ticking
     * while the activity is paused and stops only when onDestroy removes the handler's callbacks.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val now = Date()
            tvClockDate.text = clockDateFmt.format(now)
            tvClockTime.text = clockTimeFmt.format(now)
            clockHandler.postDelayed(this, 1000)
        }
    }

    companion object {
        /**
         * Carries the panel title: it sets tvTitle, feeds sourcePanelName and is passed on to the
         * config screen and to saved boards.
         */
        const val EXTRA_FROM_TITLE = "extra_from_title"
    }

    /**
     * The panel type keys LastBoardStore, so each type keeps its own last board; a missing extra
     * falls back to "company".
     */
    private fun getPanelType(): String = intent.getStringExtra("extra_panel_type") ?: "company"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_panel)

        root = findViewById(R.id.rootCompanyPanel)
        techBg = findViewById(R.id.techBg)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubTitle = findViewById(R.id.tvSubTitle)
        btnCustom = findViewById(R.id.btnTypeCustom)
        btnLastBoard = findViewById(R.id.btnLastBoard)
        tvClockDate = findViewById(R.id.tvClockDate)
        tvClockTime = findViewById(R.id.tvClockTime)
        // The first tick runs immediately and writes both clock views, so it has to be posted
        // after they are bound.
        clockHandler.post(clockRunnable)

        val llGrid = findViewById<LinearLayout>(R.id.llGrid)
        val llHeader = findViewById<LinearLayout>(R.id.llXAxisHeader)
        // The grid and header lists must be filled before setupFocusNavigation and applyTheme,
        // because both iterate gridBtns.
        create6x6Grid(llGrid, llHeader)
        lastBoard = LastBoardStore.load(this, getPanelType())
        bindLastBoardButton()
        setupFocusNavigation()

        dashedGridOverlay = findViewById(R.id.dashedGridOverlay)
        // 布局完成后再配置虚线位置（确保有尺寸）
        dashedGridOverlay.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                dashedGridOverlay.viewTreeObserver.removeOnGlobalLayoutListener(this)
                configureDashedOverlay()
            }
        })

        // 返回按钮
        btnBack.setOnClickListener { finish() }

        // 自定义看板
        btnCustom.setOnClickListener {
            // The config screen gets the same title, panel type and presets that a board launched
            // from a grid cell would get.
            val intent = Intent(this, CompanyConfigActivity::class.java)
                .putExtra(EXTRA_FROM_TITLE, sourcePanelName())
            intent.putExtra("extra_panel_type", this.intent.getStringExtra("extra_panel_type") ?: "company")
            forwardPresets(intent)
            startActivity(intent)
        }

        // 标题
        val name = intent.getStringExtra(EXTRA_FROM_TITLE)
        // A missing or blank title leaves the layout's own title text in place.
        if (!name.isNullOrBlank()) tvTitle.text = name

        applyTheme()

        // 默认焦点：有上次看板时落在其按钮，否则左上角(0,0)
        if (gridBtns.isNotEmpty() && gridBtns[0].isNotEmpty()) {
            // When a saved board exists, focus goes to its shortcut, and the posted request runs
            // again after the work already queued on the main thread; otherwise focus starts on
            // the top-left cell.
            if (lastBoard != null) {
                btnLastBoard.requestFocus()
                btnLastBoard.post { btnLastBoard.requestFocus() }
            } else {
                gridBtns[0][0].requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a board that openBoard just saved yields a different LastBoard, so the
        // shortcut is rebound to it and focus links are rewired. Theming is redone so a newly
        // visible shortcut gets the themed background.
        val latest = LastBoardStore.load(this, getPanelType())
        if (latest != lastBoard) {
            lastBoard = latest
            bindLastBoardButton()
            setupFocusNavigation()
            applyTheme()
            if (latest != null) btnLastBoard.requestFocus()
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler, which ends the
        // self-reposting clock.
        clockHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ==================== 网格创建 ====================

    private fun createTagButton(text: String, widthDp: Int, heightDp: Int, textSizeSp: Float = 12f): Button {
        // Sizes are given in dp and converted here; with 5dp margins on each side, a 100dp-wide
        // cell takes 110dp of row width.
        return Button(this).apply {
            this.text = text
            isFocusable = true
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            layoutParams = LinearLayout.LayoutParams(dp(widthDp), dp(heightDp)).apply {
                setMargins(dp(5), dp(5), dp(5), dp(5))
            }
        }
    }

    /**
     * 创建 6x7 布局：
     * - 第 0 列是 Y 轴，共 6 个，不可点击
     * - 第 1..6 列对应表头 6 个工序，首行标题不可点击
     * - 其余 6 行构成 6x6 可点击网格，(row,col) 组合对应两个工序
     */
    private fun create6x6Grid(llGrid: LinearLayout, llHeader: LinearLayout) {
        // Maps a row or column index to a 1-based task number; TASK_NAMES is read at task - 1, so
        // index 0 reads TASK_NAMES[0].
        val order = intArrayOf(1, 2, 3, 4, 5, 6)
        // 首行表头（X 轴）：使用 llHeader，与下方网格 row0 同结构对齐（含 labelBtns 占位）
        llHeader.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 0
                bottomMargin = 0
            }
            // 左上角占位（与 row Y 轴 Button 同尺寸，透明无边框）
            addView(Button(this@CompanyPanelActivity).apply {
                isFocusable = false
                isEnabled = false
                background = null
                layoutParams = LinearLayout.LayoutParams(dp(100), dp(34)).apply {
                    setMargins(dp(5), dp(5), dp(5), dp(5))
                }
            })
            for (j in 0 until 6) {
                val task = order[j]
                addView(Button(this@CompanyPanelActivity).apply {
                    text = CompanyData.TASK_NAMES[task - 1]
                    isFocusable = false
                    isEnabled = false
                    background = null
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(dp(6), dp(2), dp(6), dp(2))
                    layoutParams = LinearLayout.LayoutParams(dp(100), dp(34)).apply {
                        setMargins(dp(5), dp(5), dp(5), dp(5))
                    }
                })
                // The header button just added is the last child of this header row, and it is
                // kept so applyTheme can recolor it.
                headerBtns.add(getChildAt(childCount - 1) as Button)
            }
        })

        // row=0..5：每行 第一个为 header（Y 轴不可跳转），其余 6 个为 6x6 网格可跳转按钮
        for (row in 0 until 6) {
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 0
                    bottomMargin = 0
                }
            }

            // Y 轴（不可点击）
            labelBtns.add(Button(this@CompanyPanelActivity).apply {
                text = CompanyData.TASK_NAMES[order[row] - 1]
                isFocusable = false
                isEnabled = false
                background = null
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(6), dp(2), dp(6), dp(2))
                layoutParams = LinearLayout.LayoutParams(dp(100), dp(34)).apply {
                    setMargins(dp(5), dp(5), dp(5), dp(5))
                }
            })
            rowLayout.addView(labelBtns.last())

            // 6x6 网格按钮
            val rowBtns = mutableListOf<Button>()
            for (col in 0 until 6) {
                // A diagonal cell shows one task name. Any other cell shows "row+col": row 1, col
                // 3 shows TASK_NAMES[1]+"+"+TASK_NAMES[3] and opens charts [2, 4], while (3,1)
                // opens [4, 2].
                val b = if (row == col) {
                    // 对角线：单图表
                    createTagButton(CompanyData.TASK_NAMES[order[row] - 1], 100, 34, textSizeSp = 10f)
                } else {
                    val tag = CompanyData.TASK_NAMES[order[row] - 1] + "+" + CompanyData.TASK_NAMES[order[col] - 1]
                    createTagButton(tag, 100, 34, textSizeSp = 10f)
                }
                // An id lets setupFocusNavigation name this cell as a focus target.
                b.id = View.generateViewId()
                // The lambda captures this iteration's row and col, and the same array is passed
                // as charts, head and table.
                b.setOnClickListener {
                    if (row == col) {
                        val charts = intArrayOf(order[row])
                        openBoard(charts, charts, charts)
                    } else {
                        val charts = intArrayOf(order[row], order[col])
                        openBoard(charts, charts, charts)
                    }
                }
                rowLayout.addView(b)
                rowBtns.add(b)
            }
            llGrid.addView(rowLayout)
            gridBtns.add(rowBtns)
        }
    }

    /**
     * Every link here is assigned, not added, so onResume can call this again when the shortcut
     * appears or disappears.
     */
    private fun setupFocusNavigation() {
        // 自定义按钮向下进入网格首项
        val gridFirstBtn = if (gridBtns.isNotEmpty() && gridBtns[0].isNotEmpty()) gridBtns[0][0] else null
        // View.NO_ID gives the move no explicit target.
        btnCustom.nextFocusDownId = if (gridFirstBtn != null) gridFirstBtn.id else View.NO_ID

        // 按钮块：返回 -> 上次看板（若有）-> 自定义
        btnBack.nextFocusDownId = if (lastBoard != null) btnLastBoard.id else btnCustom.id

        // lastBoard
        if (lastBoard != null) {
            btnLastBoard.nextFocusDownId = btnCustom.id
            btnLastBoard.nextFocusUpId = btnBack.id
            btnCustom.nextFocusUpId = btnLastBoard.id
        } else {
            btnCustom.nextFocusUpId = btnBack.id
        }

        // 网格：四方向 + 首行向上跳自定义按钮
        for (row in gridBtns.indices) {
            for (col in gridBtns[row].indices) {
                val b = gridBtns[row][col]
                val prev = if (col > 0) gridBtns[row][col - 1] else null
                val next = if (col < gridBtns[row].size - 1) gridBtns[row][col + 1] else null
                // Up from the top row goes to the custom button. Left on the first column, right
                // on the last column and down on the bottom row get NO_ID, so the framework picks
                // the target; cell (0,2) goes up to btnCustom and down to (1,2).
                val up: Button = if (row == 0) btnCustom else gridBtns[row - 1][col]
                b.nextFocusLeftId = prev?.id ?: View.NO_ID
                b.nextFocusRightId = next?.id ?: View.NO_ID
                b.nextFocusUpId = up.id
                b.nextFocusDownId = if (row == gridBtns.size - 1) {
                    View.NO_ID
                } else {
                    gridBtns[row + 1][col].id
                }
            }
        }
    }

    /**
     * The click listener captures this snapshot of lastBoard, so a newer saved board is used only
     * after onResume calls this again.
     */
    private fun bindLastBoardButton() {
        val lb = lastBoard
        if (lb == null) {
            btnLastBoard.visibility = View.GONE
            return
        }
        btnLastBoard.text = "上一次的页面"
        btnLastBoard.visibility = View.VISIBLE
        btnLastBoard.setOnClickListener { openBoardFromLast(lb) }
    }

    /**
     * Relaunches the stored charts, head and table without saving again, so the stored board stays
     * as it was.
     */
    private fun openBoardFromLast(lb: LastBoardStore.LastBoard) {
        val intent = Intent(this, CompanyBoardActivity::class.java)
            .putExtra("extra_type", CompanyData.TYPE_CUSTOM)
            .putExtra("extra_charts", lb.charts)
            .putExtra("extra_head", lb.head)
            .putExtra("extra_table", lb.table)
            .putExtra("extra_from_panel", sourcePanelName())
            .putExtra("extra_panel_type", getPanelType())
        forwardPresets(intent)
        startActivity(intent)
    }

    /**
     * In light mode the background gets a blue accent and GRID style; in dark mode setStyle is not
     * called, so whatever style techBg already has is kept.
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

        // 虚线颜色跟主题
        dashedGridOverlay.setLineColor(if (dark) 0xB0FFFFFF.toInt() else 0xB0000000.toInt())
        dashedGridOverlay.invalidate()

        val btnBg = if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light
        val btnText = if (dark) R.color.btn_text_tech else R.color.btn_text_secondary
        // The shortcut is themed only while a board is stored, and every grid cell is included so
        // all cells share one background and text color list.
        val allButtons = mutableListOf(btnCustom, btnBack).apply {
            if (lastBoard != null) add(btnLastBoard)
            gridBtns.forEach { addAll(it) }
        }
        allButtons.forEach {
            it.setBackgroundResource(btnBg)
            it.setTextColor(ContextCompat.getColorStateList(this, btnText))
        }
        val labelColor = if (dark) 0xFF8EC8E8.toInt() else 0xFF5A7A8A.toInt()
        (headerBtns + labelBtns).forEach { it.setTextColor(labelColor) }

        btnBack.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company,
            0, 0, 0
        )

        tvTitle.setTextColor(if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary))
        tvSubTitle.setTextColor(if (dark) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary))
        tvClockDate.setTextColor(if (dark) 0xFFFFFFFF.toInt() else ContextCompat.getColor(this, R.color.tv_text_secondary))
        tvClockTime.setTextColor(if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary))
        // 品牌文字颜色跟随主题
        findViewById<TextView>(R.id.tvBrand).setTextColor(
            if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary)
        )
    }

    /**
     * Derives the overlay geometry from the first grid row and passes it to the overlay; it
     * returns early if the grid has no row or the row has fewer than two children.
     */
    private fun configureDashedOverlay() {
        val llGrid = findViewById<LinearLayout>(R.id.llGrid)
        val llHeader = findViewById<LinearLayout>(R.id.llXAxisHeader)
        if (llGrid.childCount == 0) return
        val firstRow = llGrid.getChildAt(0) as? LinearLayout ?: return
        if (firstRow.childCount < 2) return

        // 行高：row0 的高度含 margin
        val firstRowParams = firstRow.layoutParams as LinearLayout.LayoutParams
        // Row children carry 5dp top and bottom margins, so at density 1 a 34dp-tall row measures
        // 44px, and its own margins (0) add nothing.
        val rowH = firstRow.height + firstRowParams.topMargin + firstRowParams.bottomMargin

        // 列宽：第一列（Y 轴）与第二列（首个网格项/表头）的宽度含 margin
        val c0 = firstRow.getChildAt(0)
        val c0Params = c0.layoutParams as LinearLayout.LayoutParams
        // At density 1 the label spans 5..105 within the row, so x0Right is 105 + 5 = 110, the
        // right edge of the label column.
        val x0Right = c0.right + c0Params.rightMargin

        val c1 = firstRow.getChildAt(1)
        val c1Params = c1.layoutParams as LinearLayout.LayoutParams
        // A 100dp cell plus two 5dp margins gives colW 110 at density 1, the same pitch as every
        // other column.
        val colW = c1.width + c1Params.leftMargin + c1Params.rightMargin

        val overlayW = firstRow.width
        // 表头底边与网格底边的差值
        val rowsHeight = llHeader.bottom - llGrid.bottom

        dashedGridOverlay.configure(6, 7, x0Right, rowH, colW, rowsHeight, overlayW)
    }

    /**
     * Truncates toward zero: 5dp at density 1.5 is 7.5, which becomes 7px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Falls back to a fixed panel name when the title extra is missing or blank, so saved boards
     * and launched boards always carry a name.
     */
    private fun sourcePanelName(): String =
        intent.getStringExtra(EXTRA_FROM_TITLE)?.takeIf { it.isNotBlank() } ?: "公司看板"

    private fun openBoard(charts: IntArray, head: IntArray, table: IntArray) {
        // The choice is saved before launching, so onResume finds it as the new last board when
        // the user comes back.
        LastBoardStore.save(
            this,
            getPanelType(),
            LastBoardStore.LastBoard(
                sourcePanelName(),
                LastBoardStore.TYPE_CUSTOM,
                charts,
                head,
                table
            )
        )
        val intent = Intent(this, CompanyBoardActivity::class.java)
            .putExtra("extra_type", CompanyData.TYPE_CUSTOM)
            .putExtra("extra_charts", charts)
            .putExtra("extra_head", head)
            .putExtra("extra_table", table)
            .putExtra("extra_from_panel", sourcePanelName())
            .putExtra("extra_panel_type", this.intent.getStringExtra("extra_panel_type") ?: "company")
        forwardPresets(intent)
        startActivity(intent)
    }

    private fun forwardPresets(target: Intent) {
        // The department is copied only when it is above zero; the default -1 marks it absent, and
        // zero or negative ids are dropped as well.
        val presetDept = intent.getLongExtra("extra_preset_dept", -1L)
        if (presetDept > 0) target.putExtra("extra_preset_dept", presetDept)
        // String presets are copied whenever present, including empty strings; absent ones are
        // left off the target intent.
        val presetName = intent.getStringExtra("extra_preset_customer")
        if (presetName != null) target.putExtra("extra_preset_customer", presetName)
        val presetId = intent.getStringExtra("extra_preset_customer_id")
        if (presetId != null) target.putExtra("extra_preset_customer_id", presetId)
        val custField = intent.getStringExtra("extra_customer_name_field")
        if (custField != null) target.putExtra("extra_customer_name_field", custField)
        val presetCraft = intent.getStringExtra("extra_preset_craft")
        if (presetCraft != null) target.putExtra("extra_preset_craft", presetCraft)
    }
}
