/*
 * Shows a TV status board for the statuses passed in the intent: head cards with counts, up to two
 * trend charts and up to two product tables. onCreate builds every view before data arrives. The
 * per-table lists (title views, header cells, bodies, source rows) therefore share one index with
 * tableStatuses, sortCol and sortAsc. It then starts a numbered load through startLoad.
 * applyLookCount, applyLookTrend, rowArray and applyBoardFilters put loaded counts, trends and
 * rows into those views. The query popup and the column panel only change the stored query or
 * column choice. Confirming a query starts a fresh load, while a column change is saved to shared
 * preferences and redraws the tables from the rows already held.
 */
package com.example.giantcollar.tv

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.giantcollar.tv.widget.TechBgView
import com.example.giantcollar.tv.widget.TrendChartView
import kotlinx.coroutines.launch

/** Status board: head counts, trend charts and product tables of the chosen statuses. */
class CompanyBoardActivity : BaseActivity() {

    companion object {
        /** One product column of the tables. */
        data class ColDef(val key: String, val title: String, val weight: Float)

        /** The product columns, in the order of rowArray's cells. */
        val COLS = listOf(
            ColDef("customer", "客户", 1f),
            ColDef("code", "产品编码", 1.1f),
            ColDef("name", "产品名称", 1f),
            ColDef("figureNumber", "图号", 1.2f),
            ColDef("num", "数量", 0.6f),
            ColDef("produceToboNum", "待生产", 0.7f),
            ColDef("produceNum", "已生产", 0.7f),
            ColDef("testingTobeNum", "待质检", 0.7f),
            ColDef("deliverWaitNum", "待送货", 0.7f),
            ColDef("unit", "单位", 0.5f),
            ColDef("craftName", "工艺路线", 2f),
            ColDef("deliverDate", "交货日期", 1.1f),
        )

        /** Column choice per status, kept across starts as "1:code,name;3:num". */
        private const val PREFS = "board_prefs"
        private const val KEY_COLS = "columns"

        /** 状态 1..6 的颜色。 */
        private val STATUS_COLORS = intArrayOf(
            R.color.tech_amber, R.color.tech_blue, R.color.tech_green,
            R.color.tech_red, R.color.tech_purple, R.color.tech_cyan,
        )

        /** 天数选项，null = 不限。 */
        private val DAY_OPTIONS = listOf(null, 3, 7, 15, 30)

        /** The per-day figure a status charts beside its quantity, with the column that shows it. */
        private fun figureOf(status: Int): Pair<(TvLookApi.LookTrend) -> Long?, ColDef> = when (status) {
            // The chart's second series and the default column follow the status. Producing charts
            // COLS[7] (testingTobeNum), done charts COLS[8] (deliverWaitNum), and any other status
            // charts COLS[5] (produceToboNum). These indices must stay in step with the order of
            // COLS.
            CompanyData.TASK_PRODUCING -> TestingToboNumGetter to COLS[7]
            CompanyData.TASK_DONE -> DeliverToboNumGetter to COLS[8]
            else -> ProductToboNumGetter to COLS[5]
        }
    }

    /** Column settings panel: per table, one tag per product column, selected while shown. */
    class BoardSettingsPanel(private val activity: CompanyBoardActivity) {
        /**
         * Building the panel shows it at once. For each table it adds the status name and the
         * twelve column tags in rows of six, and bind ties each tag to COLS[position].
         */
        init {
            val list = activity.popupContent(LinearLayout(activity))
            list.addView(activity.label("列设置", 16f, activity.textColor, bold = true))
            // index is the table slot; onSettingsItemClick uses it to read tableStatuses again at
            // click time.
            activity.tableStatuses.forEachIndexed { index, status ->
                list.addView(activity.label(CompanyData.TASK_NAMES[status - 1], 13f, activity.dimColor))
                COLS.indices.chunked(6).forEach { positions ->
                    val row = LinearLayout(activity)
                    positions.forEach { position ->
                        row.addView(activity.tagButton(COLS[position].title).also { bind(index, position, it) })
                    }
                    list.addView(row)
                }
            }
            val scroll = BoardSettingsScrollView(activity).apply { addView(list) }
            // The last argument makes the popup focusable, so the remote's keys stay inside it
            // until it is dismissed; the width is 640dp and the height follows the content.
            PopupWindow(scroll, activity.dp(640), WRAP_CONTENT, true)
                .showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
            // Focus goes to the first tag so the remote can move through the panel at once. With
            // no table shown only the title label exists, nothing is focusable and no focus is
            // requested.
            list.getFocusables(View.FOCUS_FORWARD).firstOrNull()?.requestFocus()
        }

        /** Marks the tag by the status's shown columns and gives it a listener holding them. */
        fun bind(index: Int, position: Int, view: View) {
            val set = activity.columnsOf(activity.tableStatuses[index])
            // The selection mirrors whether the column is shown now, so rebinding after a toggle
            // flips the tag's look.
            view.isSelected = COLS[position].key in set
            view.setOnClickListener(BoardSettingsPanelOnClickListener(set, COLS[position], activity, index, this, position))
        }

        companion object {
            /**
             * Shows or hides column [def] of table [index] against the columns shown now ([set], bound
             * with the tag, may be older), keeps the choice and rebinds the tag.
             */
            fun onSettingsItemClick(
                set: Set<String>, def: ColDef, activity: CompanyBoardActivity, index: Int,
                panel: BoardSettingsPanel, position: Int, view: View?
            ) {
                // Toggling works on the columns stored now. With shown {customer, code, name},
                // clicking the code tag saves {customer, name}, and clicking it again adds code
                // back. setColumns also redraws the tables.
                val shown = activity.columnsOf(activity.tableStatuses[index])
                activity.setColumns(activity.tableStatuses[index], if (def.key in shown) shown - def.key else shown + def.key)
                // A null view leaves the tag as it was; otherwise rebinding refreshes its
                // selection and gives it a listener holding the new set.
                if (view != null) panel.bind(index, position, view)
            }
        }
    }

    /** Query popup: customer, craft, day and time type; confirming starts a new load. */
    inner class QueryPopup {
        /**
         * The picks start from the current query and are copied back only by hide(true), so
         * cancelling or dismissing the window leaves the query unchanged.
         */
        private var pickCustomer = customer
        private var pickCraft = craft
        private var pickDay = day
        private var pickTime = timeType
        private val content = popupContent(QueryContentLayout(this@CompanyBoardActivity, this))
        private val window = PopupWindow(content, dp(640), WRAP_CONTENT, true)

        init {
            content.addView(label("查询条件", 16f, textColor, bold = true))
            // The customer and craft lists come from the fetch in onCreate; until it finishes,
            // each group offers only the 全部 tag.
            addChoices("客户", listOf(null to "全部") + customers.map { it.id.toLongOrNull() to customerLabel(it) },
                customer) { pickCustomer = it }
            addChoices("工序", listOf(null to "全部") + crafts.map { it.id.toLongOrNull() to it.name },
                craft) { pickCraft = it }
            // The day options include null for no limit and are matched against day by equality.
            addChoices("天数", DAY_OPTIONS.map { it to dayText(it) }, day) { pickDay = it }
            // Time type values are indices into TIME_TYPE_NAMES, the same index updateSubTitle
            // reads.
            addChoices("时间类型", CompanyData.TIME_TYPE_NAMES.indices.map { it to CompanyData.TIME_TYPE_NAMES[it] },
                timeType) { pickTime = it }
            val actions = LinearLayout(this@CompanyBoardActivity).apply { gravity = Gravity.END }
            actions.addView(actionButton("取消").apply { setOnClickListener { hide(false) } })
            actions.addView(actionButton("确定").apply { setOnClickListener { hide(true) } })
            content.addView(actions)
            window.showAtLocation(this@CompanyBoardActivity.window.decorView, Gravity.CENTER, 0, 0)
            // Focus lands on the first selected tag in group order, so the remote starts at the
            // current choice rather than at the top.
            content.getFocusables(View.FOCUS_FORWARD).firstOrNull { it.isSelected }?.requestFocus()
        }

        /** Closes the popup; with [apply] the picks become the query and a new load starts. */
        fun hide(apply: Boolean) {
            // The window closes in both cases; only a confirm copies the picks into the query.
            window.dismiss()
            if (!apply) return
            customer = pickCustomer
            craft = pickCraft
            day = pickDay
            timeType = pickTime
            // startLoad numbers a new load, so a load still running for the old query is
            // superseded.
            updateSubTitle()
            startLoad()
        }

        /** A titled group of single-choice tags, seven to a line. */
        private fun <T> addChoices(title: String, options: List<Pair<T, String>>, current: T, pick: (T) -> Unit) {
            content.addView(label(title, 13f, dimColor))
            // Tags are selected by equality with the current value, so exactly the matching tag
            // starts selected, or none when that value is not offered.
            val tags = options.map { (value, text) -> tagButton(text).apply { isSelected = value == current } }
            tags.forEachIndexed { i, b ->
                b.setOnClickListener { tags.forEach { it.isSelected = it == b }; pick(options[i].first) }
            }
            // Seven tags fit on a line, so ten customers plus 全部 make lines of 7 and 4.
            tags.chunked(7).forEach { line ->
                content.addView(LinearLayout(this@CompanyBoardActivity).apply { line.forEach { addView(it) } })
            }
        }
    }

    var presetDeptId: Long? = null
    /**
     * startLoad raises this for each load and hands the new number to that load.
     */
    var boardLoadSeq = 0L
    /**
     * Maps status number to chart view, filled by buildCharts; a status without a chart slot has
     * no entry.
     */
    val chartViews = mutableMapOf<Int, TrendChartView>()
    /**
     * Holds one list per table slot, with cells in COLS order and rows unsorted. Sorting and
     * column choice only change what applyBoardFilters draws, never these lists.
     */
    val boardSourceRows = mutableListOf<List<Array<String>>>()
    val boardTitleViews = mutableListOf<TextView>()

    private var headStatuses = intArrayOf()
    private var chartStatuses = intArrayOf()
    /** Only two table areas exist, so at most the first two table statuses are shown. */
    private var tableStatuses = intArrayOf()
    private val headCards = mutableListOf<HeadCard>()
    private val headerCells = mutableListOf<List<TextView>>()
    private val tableBodies = mutableListOf<LinearLayout>()
    /**
     * Holds the stored column choices by status; a status missing here uses the defaults in
     * columnsOf.
     */
    private lateinit var columns: MutableMap<Int, Set<String>>
    /** Sorted column per table (-1 = server order) and its direction. */
    private val sortCol = IntArray(2) { -1 }
    private val sortAsc = BooleanArray(2)

    /**
     * The current query is passed to each load; a null customer, craft or day shows as 全部 or 不限
     * and sets no filter.
     */
    private var customer: Long? = null
    private var craft: Long? = null
    private var day: Int? = null
    private var timeType = CompanyData.TIME_TYPE_WORKSHOP
    private var customers = emptyList<TvLookApi.CustomerInfo>()
    private var crafts = emptyList<TvLookApi.CraftInfo>()

    /**
     * The theme is read once, on first use, so views built afterwards keep the colours chosen
     * then.
     */
    private val dark by lazy { ThemeManager.isDark(this) }
    private val textColor by lazy { if (dark) 0xFFEAF6FF.toInt() else ContextCompat.getColor(this, R.color.tv_text_primary) }
    private val dimColor by lazy {
        ContextCompat.getColor(this, if (dark) R.color.tech_text_dim else R.color.tv_text_secondary)
    }
    private lateinit var tvSubTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_board)
        headStatuses = intent.getIntArrayExtra("extra_head") ?: intArrayOf()
        // Charts and tables are cut to two because the layout has two slots of each; head cards
        // take every status given.
        chartStatuses = (intent.getIntArrayExtra("extra_charts") ?: intArrayOf()).take(2).toIntArray()
        tableStatuses = (intent.getIntArrayExtra("extra_table") ?: intArrayOf()).take(2).toIntArray()
        // A missing or non-positive department id becomes null.
        presetDeptId = intent.getLongExtra("extra_preset_dept", -1L).takeIf { it > 0 }
        // Preset customer and craft ids arrive as strings; a value that does not parse to Long
        // leaves that filter off.
        customer = intent.getStringExtra("extra_preset_customer_id")?.toLongOrNull()
        craft = intent.getStringExtra("extra_preset_craft")?.toLongOrNull()
        // The columns must be loaded before applyBoardFilters runs below.
        columns = loadColumns()

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("extra_from_panel") ?: "公司看板"
        tvSubTitle = findViewById(R.id.tvSubTitle)
        // Build order matters. buildTables fills the per-table lists that applyBoardFilters
        // indexes, and tvSubTitle must be found before applyTheme and updateSubTitle use it.
        buildHead()
        buildCharts()
        buildTables()
        applyTheme()
        applyBoardFilters()
        updateSubTitle()

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnQuery).setOnClickListener { QueryPopup() }
        findViewById<Button>(R.id.btnCols).setOnClickListener { BoardSettingsPanel(this) }
        findViewById<Button>(R.id.btnQuery).requestFocus()

        // The customer and craft names are fetched one after the other; refreshing the subtitle
        // afterwards lets preset ids show as names once known.
        lifecycleScope.launch {
            customers = TvLookApi.fetchCustomerInfoList(this@CompanyBoardActivity)
            crafts = TvLookApi.fetchCraftInfoList(this@CompanyBoardActivity)
            updateSubTitle()
        }
        // The board load starts right away, alongside the name fetch.
        startLoad()
    }

    /** Starts a load for the current query; loads started before it drop their results. */
    private fun startLoad() {
        // The query is passed as arguments now, so a later change does not alter a load already
        // started.
        val seq = ++boardLoadSeq
        lifecycleScope.launch {
            loadRemoteData(headStatuses, seq, chartStatuses, tableStatuses, customer, craft, day, timeType)
        }
    }

    // ==================== 构建 ====================

    private fun buildHead() {
        val ll = findViewById<LinearLayout>(R.id.llHeadCards)
        headStatuses.forEach { st ->
            val color = statusColor(st)
            // The rows start at zero; applyLookCount fills them in this order: total, due today,
            // past due, not yet due.
            val card = HeadCard(CompanyData.TASK_NAMES[st - 1], color, st, listOf(
                StatRow("合计", 0, 0), StatRow("今日交期", 0, 0), StatRow("交期已过", 0, 0), StatRow("交期未到", 0, 0),
            ))
            // Equal weights share the row width among all head cards.
            val box = card(LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Only the title line's first cell is kept on the card; its other cells show the
            // column names.
            card.titleTv = statLine(box, card.title, "产品项", "数量", color, 14f)[0]
            card.rows.forEach { row ->
                val tvs = statLine(box, row.label, "${row.count}", "${row.qty}", dimColor, 12f)
                // The count and quantity cells take the text colour, while the row labels stay
                // dim.
                row.tvCount = tvs[1].apply { setTextColor(textColor) }
                row.tvQty = tvs[2].apply { setTextColor(textColor) }
            }
            ll.addView(box)
            headCards.add(card)
        }
    }

    /** One line of a head card: label, count and quantity; returns the three cells. */
    private fun statLine(box: LinearLayout, a: String, b: String, c: String, color: Int, size: Float): List<TextView> {
        val line = LinearLayout(this)
        val tvs = listOf(
            label(a, size, color, bold = size > 12f),
            label(b, size, dimColor).apply { gravity = Gravity.END },
            label(c, size, dimColor).apply { gravity = Gravity.END },
        )
        // Weights of 1.2 : 1 : 1 give the label a little more room than the two numbers.
        tvs.forEachIndexed { i, tv -> line.addView(tv, LinearLayout.LayoutParams(0, WRAP_CONTENT, if (i == 0) 1.2f else 1f)) }
        box.addView(line)
        return tvs
    }

    private fun buildCharts() {
        // With no chart status the whole chart row is hidden; otherwise each slot is hidden when
        // it has no status.
        if (chartStatuses.isEmpty()) findViewById<View>(R.id.llCharts).visibility = View.GONE
        listOf(R.id.llChart1, R.id.llChart2).forEachIndexed { i, id ->
            val box = findViewById<LinearLayout>(id)
            val st = chartStatuses.getOrNull(i)
            if (st == null) {
                box.visibility = View.GONE
                return@forEachIndexed
            }
            box.setBackgroundResource(cardBg())
            box.addView(label("${CompanyData.TASK_NAMES[st - 1]}趋势", 13f, statusColor(st), bold = true))
            val chart = TrendChartView(this).apply { textColor = dimColor }
            // A height of 0 with weight 1 lets the chart take what is left of the box under its
            // title.
            box.addView(chart, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            chartViews[st] = chart
        }
    }

    private fun buildTables() {
        // A slot is built only when tableStatuses has an entry at i. Since the array holds at most
        // two and the slots go in order, the lists added below share index i with tableStatuses
        // and sortCol.
        listOf(R.id.llTable1, R.id.llTable2).forEachIndexed { i, id ->
            val box = findViewById<LinearLayout>(id)
            val st = tableStatuses.getOrNull(i)
            if (st == null) {
                box.visibility = View.GONE
                return@forEachIndexed
            }
            box.setBackgroundResource(cardBg())
            val title = label(boardBlockTitle(st, 0), 14f, statusColor(st), bold = true)
            box.addView(title)
            val header = LinearLayout(this)
            // Header cell c stands for COLS[c] for every column. Hidden columns are only set to
            // GONE, so click and sort positions stay COLS indices.
            val cells = COLS.mapIndexed { c, def ->
                label(def.title, 12f, dimColor, bold = true).apply {
                    isFocusable = true
                    background = focusBg()
                    setOnClickListener { onHeaderClick(i, c) }
                    header.addView(this, LinearLayout.LayoutParams(0, WRAP_CONTENT, def.weight))
                }
            }
            box.addView(header)
            val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // The scroll view takes focus itself, so the remote's up/down keys scroll the rows.
            val scroll = ScrollView(this).apply { isFocusable = true; background = focusBg(); addView(body) }
            box.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            boardTitleViews.add(title)
            headerCells.add(cells)
            tableBodies.add(body)
            // Each table starts empty until rows are loaded.
            boardSourceRows.add(emptyList())
        }
    }

    /** The first click sorts a column ascending; clicking it again flips the direction. */
    private fun onHeaderClick(table: Int, col: Int) {
        // Clicking column 4 sorts it ascending, a second click sorts it descending, and clicking
        // column 0 then sorts column 0 ascending.
        if (sortCol[table] == col) sortAsc[table] = !sortAsc[table] else {
            sortCol[table] = col
            sortAsc[table] = true
        }
        // Both tables are redrawn, though only this table's sort changed.
        applyBoardFilters()
    }

    // ==================== 数据 ====================

    fun applyLookCount(status: Int, count: TvLookApi.LookCount) {
        // Counts for a status with no head card are ignored.
        val card = headCards.firstOrNull { it.status == status } ?: return
        // Each pair is (product count, quantity), in the same order as the card's rows; zip stops
        // at the shorter list.
        val figures = listOf(
            count.productNum to count.totalNum,
            count.todayProductCount to count.todayProductNum,
            count.beforeProductCount to count.beforeProductNum,
            count.futureProductCount to count.futureProductNum,
        )
        card.rows.zip(figures).forEach { (row, f) ->
            row.count = f.first
            row.qty = f.second
            row.tvCount?.text = "${row.count}"
            row.tvQty?.text = "${row.qty}"
        }
    }

    fun applyLookTrend(status: Int, view: TrendChartView, list: List<TvLookApi.LookTrend>) {
        // The second series shows the status's figure under its column's title; a missing figure
        // is charted as 0.
        val (figure, col) = figureOf(status)
        view.setData(list.map { it.day }, listOf(
            TrendChartView.Series("数量", statusColor(status), list.map { it.productTotalNum }),
            TrendChartView.Series(col.title, textColor, list.map { figure(it) ?: 0L }),
        ))
    }

    /**
     * Cell i matches COLS[i]. sortRows, applyBoardFilters and the header indices all read cells by
     * that position, so this array and COLS must change together.
     */
    fun rowArray(status: Int, row: TvLookApi.ProductRow): Array<String> = arrayOf(
        row.ouserReferred, row.code, row.name, row.figureNumber, "${row.num}", "${row.produceToboNum}",
        "${row.produceNum}", "${row.testingTobeNum}", "${row.deliverWaitNum}", row.unit, row.craftName, row.deliverDate,
    )

    /**
     * Status is 1-based: status 2 with 5 rows gives TASK_NAMES[1] followed by （5）.
     */
    fun boardBlockTitle(status: Int, count: Int): String = "${CompanyData.TASK_NAMES[status - 1]}（$count）"

    /** Shows each table's rows with its status's chosen columns, in its sort order. */
    fun applyBoardFilters() {
        // Runs for each built table, and every call rebuilds all row views from the unsorted
        // source rows.
        boardSourceRows.forEachIndexed { i, rows ->
            val shown = columnsOf(tableStatuses[i])
            // The columns stay in COLS order whatever order the chosen set has; an empty set draws
            // rows with no cells.
            val cols = COLS.indices.filter { COLS[it].key in shown }
            headerCells[i].forEachIndexed { c, tv ->
                tv.visibility = if (c in cols) View.VISIBLE else View.GONE
                // Only the sorted column is given a direction; every other column is given null.
                ArrowIcons.bindSortArrow(tv, if (sortCol[i] == c) sortAsc[i] else null)
            }
            val body = tableBodies[i]
            body.removeAllViews()
            // Sorting works on a new list, so boardSourceRows keeps the loaded order.
            val sorted = if (sortCol[i] >= 0) sortRows(rows, sortCol[i], sortAsc[i]) else rows
            sorted.forEach { row ->
                val line = LinearLayout(this).apply { setPadding(0, dp(3), 0, dp(3)) }
                cols.forEach { c ->
                    line.addView(label(row[c], 12f, textColor), LinearLayout.LayoutParams(0, WRAP_CONTENT, COLS[c].weight))
                }
                body.addView(line)
            }
        }
    }

    /** Rows by column [col]: numbers by value, other text in text order; ties keep their order. */
    private fun sortRows(rows: List<Array<String>>, col: Int, asc: Boolean): List<Array<String>> {
        // Each row is ranked by one key. When every cell parses as Int the key is the value, so
        // 10, 2, 7 sort as 2, 7, 10. Otherwise the key is the cell's rank among the distinct
        // texts, so b, a, b gets keys 1, 0, 1. A single non-number makes the whole column sort as
        // text, where 10 comes before 9.
        val cells = rows.map { it[col] }
        val keys = if (cells.all { it.toIntOrNull() != null }) cells.map { it.toInt() }
        else cells.distinct().sorted().let { order -> cells.map { order.indexOf(it) } }
        val cmp = TripleFirstComparator<Array<String>>()
        // Rows are paired with their keys before sorting and unpaired after; descending uses the
        // reversed comparator. An empty list comes back empty.
        return rows.indices.map { Triple(keys[it], rows[it], cells[it]) }
            .sortedWith(if (asc) cmp else cmp.reversed()).map { it.second }
    }

    // ==================== 列设置 ====================

    /** The status's shown columns; until chosen: customer, code, name, quantity, its figure, date. */
    private fun columnsOf(status: Int): Set<String> =
        columns[status] ?: setOf("customer", "code", "name", "num", figureOf(status).second.key, "deliverDate")

    private fun setColumns(status: Int, set: Set<String>) {
        // An empty set is stored as it is, so that status then shows no columns rather than the
        // defaults.
        columns[status] = set
        // The whole map is written again on each change, replacing the stored string.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(KEY_COLS, columns.entries.joinToString(";", transform = SettingsEntryFormatter))
            .apply()
        applyBoardFilters()
    }

    /**
     * Parses entries of the form status:key,key joined by ";". For example, "1:code,name;3:num"
     * gives 1 → {code, name} and 3 → {num}. A missing value yields an empty map, an entry without
     * a numeric status is dropped, empty keys are filtered out, and a repeated status keeps its
     * last entry.
     */
    private fun loadColumns(): MutableMap<Int, Set<String>> =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_COLS, "").orEmpty().split(";")
            .mapNotNull { e ->
                e.substringBefore(":").toIntOrNull()
                    ?.let { it to e.substringAfter(":").split(",").filter(String::isNotEmpty).toSet() }
            }.toMap(HashMap())

    // ==================== 查询 ====================

    /** The customer's name in the field the opening list panel names it by. */
    private fun customerLabel(c: TvLookApi.CustomerInfo): String = when (intent.getStringExtra("extra_customer_name_field")) {
        "referredAdd" -> c.referredAdd
        "contactName" -> c.contactName
        "corporation" -> c.corporation
        else -> c.referred
    }

    /**
     * null gives 不限, and 7 gives 7天内.
     */
    private fun dayText(day: Int?) = if (day == null) "不限" else "${day}天内"

    private fun updateSubTitle() {
        // A customer shows by name when the fetched list has its id, otherwise by the preset name
        // from the intent, otherwise by the raw id; no customer shows 全部.
        val cust = customer?.let { id ->
            customers.firstOrNull { it.id == "$id" }?.let(::customerLabel)
                ?: intent.getStringExtra("extra_preset_customer") ?: "$id"
        } ?: "全部"
        // A craft shows by its raw id until the craft list contains it.
        val craftName = craft?.let { id -> crafts.firstOrNull { it.id == "$id" }?.name ?: "$id" } ?: "全部"
        tvSubTitle.text = "客户：$cust　工序：$craftName　天数：${dayText(day)}　${CompanyData.TIME_TYPE_NAMES[timeType]}"
    }

    // ==================== 主题与视图 ====================

    private fun applyTheme() {
        // Light and dark each pick from paired resources; in light mode the background view also
        // gets an accent colour and the grid style.
        findViewById<View>(R.id.rootBoard)
            .setBackgroundResource(if (dark) R.drawable.bg_home_gradient else R.drawable.bg_home_light)
        val techBg = findViewById<TechBgView>(R.id.techBg)
        techBg.setGridEnabled(false)
        if (!dark) {
            techBg.setAccent(0xFF2E9DFF.toInt())
            techBg.setStyle(TechBgView.Style.GRID)
        }
        for (id in intArrayOf(R.id.btnBack, R.id.btnQuery, R.id.btnCols)) {
            findViewById<Button>(id).apply {
                setBackgroundResource(if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light)
                setTextColor(ContextCompat.getColorStateList(context, if (dark) R.color.btn_text_tech else R.color.btn_text_secondary))
            }
        }
        findViewById<Button>(R.id.btnBack).setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (dark) R.drawable.ic_arrow_left_tech else R.drawable.ic_arrow_left_company, 0, 0, 0
        )
        findViewById<TextView>(R.id.tvTitle).setTextColor(textColor)
        tvSubTitle.setTextColor(dimColor)
    }

    /**
     * Status is 1-based and clamped to the six colours: 0 or less takes the first colour, and 7 or
     * more takes the last.
     */
    private fun statusColor(status: Int) = ContextCompat.getColor(this, STATUS_COLORS[(status - 1).coerceIn(0, 5)])

    private fun cardBg() = if (dark) R.drawable.bg_tech_card else R.drawable.bg_stat_card

    /** A head card's box, in the theme's card background. */
    private fun card(lp: LinearLayout.LayoutParams) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(cardBg())
        setPadding(dp(10), dp(6), dp(10), dp(6))
        // The side margins keep neighbouring head cards apart.
        layoutParams = lp.apply { setMargins(dp(4), 0, dp(4), 0) }
    }

    /** A popup's content box: vertical, padded, on an opaque theme background. */
    private fun <T : LinearLayout> popupContent(ll: T) = ll.apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(14), dp(20), dp(14))
        setBackgroundResource(if (dark) R.drawable.bg_tech_page else R.drawable.bg_stat_card)
    }

    private fun label(text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Cells stay on one line and end with an ellipsis when too long, so all rows keep the same
        // height.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(2), dp(2), dp(2), dp(2))
    }

    /** A selectable tag, as on the board config screen. */
    private fun tagButton(text: String) = smallButton(text,
        if (dark) R.drawable.bg_tag_choice_dark else R.drawable.bg_tag_choice,
        if (dark) R.color.btn_text_tag_dark else R.color.btn_text_tag)

    private fun actionButton(text: String) = smallButton(text,
        if (dark) R.drawable.bg_panel_btn_unified else R.drawable.bg_panel_btn_unified_light,
        if (dark) R.color.btn_text_tech else R.color.btn_text_secondary)

    private fun smallButton(text: String, bg: Int, textColors: Int) = Button(this).apply {
        this.text = text
        isAllCaps = false
        // Both the TextView and the View minimum sizes are cleared, so the 30dp height and the
        // padding alone decide the button's size.
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(dp(12), dp(4), dp(12), dp(4))
        setBackgroundResource(bg)
        setTextColor(ContextCompat.getColorStateList(context, textColors))
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dp(30)).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
    }

    /** Marks the focused table part, since it has no background of its own. */
    private fun focusBg() = StateListDrawable().apply {
        // Only the focused state has a drawable; in every other state nothing is drawn.
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(0x442E9DFF))
    }

    /**
     * The fraction is dropped: at density 1.5, dp(3) gives 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
