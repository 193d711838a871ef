/*
 * Describes four list dashboards (employee, process, customer and department) as fixed templates
 * of KPI cards, table columns and column weights. panel picks a builder by type string, and each
 * builder returns a newly made Panel whose row list starts empty. KPI values start as placeholder
 * text. Each card names, through apiKey and its subs, the summary field keys its figures are tied
 * to. statusColorRes maps a status word to a colour resource and is separate from the builders.
 */
package com.example.giantcollar.tv

/** 列表面板（员工/工艺/客户/部门）的数据源与静态 KPI。 */
object ListPanelData {

    // 面板类型
    const val TYPE_EMPLOYEE = "employee"
    /**
     * panel has no branch for this key, so it reaches process() through the else branch, as any
     * unlisted type string does.
     */
    const val TYPE_PROCESS = "process"
    const val TYPE_CUSTOMER = "customer"
    const val TYPE_DEPT = "dept"

    /**
     * One KPI card. value is display text rather than a number, and the builders start it at "--"
     * or "0". valueRef is -1 in every card built here. A null apiKey, as in the headcount card of
     * dept and employee, leaves the card with no headline field key, only its subs.
     */
    data class Kpi(
        val label: String,
        val colorRes: Int,
        val value: String,
        val unit: String,
        val valueRef: Int,
        val apiKey: String? = null,    // 接口汇总字段 key
        val subs: List<KpiSub> = emptyList()  // 细分项
    )

    /**
     * A secondary figure on a KPI card, tied to the summary field named by apiKey and shown with
     * its own label and colour.
     */
    data class KpiSub(val apiKey: String, val label: String, val colorRes: Int)

    /**
     * Panel is a data class holding a FloatArray and Arrays, so its generated equals and hashCode
     * compare those by reference. Two panels with equal contents from separate calls are therefore
     * not equal. colWeights needs one entry per column, and every builder here keeps the two lists
     * the same length.
     */
    data class Panel(
        val title: String,           // 如 员工看板
        val subtitle: String,        // 如 员工总数量
        val kpis: List<Kpi>,         // KPI 单元
        val columns: List<String>,
        val colWeights: FloatArray,
        val rows: List<Array<String>>,
        val statusIndex: Int,        // 状态列（上色），-1 = 无
        val paged: Boolean = false,  // 是否分页
        val actionIndex: Int = -1    // 操作列，-1 = 无
    )

    /** 状态 → 颜色。未覆盖的状态一律青色。 */
    fun statusColorRes(status: String): Int = when (status) {
        "生产中", "合作中", "运行中", "正常", "在岗" -> R.color.tech_green
        "待产", "待机", "待评估", "请假", "警告", "培训" -> R.color.tech_amber
        "暂缓", "停机", "异常", "离线" -> R.color.tech_red
        else -> R.color.tech_cyan
    }

    /**
     * Each call builds a new Panel, so changes made to one panel's rows list never reach the next
     * call. Any unmatched type yields the process panel.
     */
    fun panel(type: String): Panel = when (type) {
        TYPE_EMPLOYEE -> employee()
        TYPE_CUSTOMER -> customer()
        TYPE_DEPT -> dept()
        else -> process()
    }

    /** 部门看板。 */
    private fun dept(): Panel {
        // The first card has an empty label and no apiKey, and shows only the system and actual
        // headcount subs. These four cards are the same as the first four in employee, all
        // starting at "--".
        val kpis = listOf(
            Kpi("", R.color.tech_blue, "--", "人", -1,
                apiKey = null, subs = listOf(
                    KpiSub("sysUserNum", "系统", R.color.tech_blue),
                    KpiSub("realityUserNum", "现实", R.color.tech_green)
                )),
            Kpi("待生产", R.color.tech_amber, "--", "订单份数", -1,
                apiKey = "waitOrderNum", subs = listOf(
                    KpiSub("waitOrderProductNum", "产品项", R.color.tech_amber),
                    KpiSub("waitOrderProductSum", "产品数量", R.color.tech_amber)
                )),
            Kpi("生产中", R.color.tech_blue, "--", "订单份数", -1,
                apiKey = "producingOrderNum", subs = listOf(
                    KpiSub("producingOrderProductNum", "产品项", R.color.tech_blue),
                    KpiSub("producingOrderProductSum", "产品数量", R.color.tech_blue)
                )),
            Kpi("最近30天完成", R.color.tech_green, "--", "订单份数", -1,
                apiKey = "doneOrderNum", subs = listOf(
                    KpiSub("doneOrderProductNum", "产品项", R.color.tech_green),
                    KpiSub("doneOrderProductSum", "产品数量", R.color.tech_green)
                ))
        )
        val cols = listOf("部门名称", "部门人数", "系统人数", "待生产", "生产中", "最近30天完成")
        // Six weights for the six columns, paired by index. They sum to 7.35, and 部门名称 is the
        // widest at 1.5.
        val weights = floatArrayOf(1.5f, 0.9f, 0.9f, 1.35f, 1.35f, 1.35f)
        // actionIndex 2 points at the 系统人数 column. dept is the only panel here that sets an action
        // column. It also passes paged = false, which matches the default.
        return Panel("部门看板", "部门总数量", kpis, cols, weights, rows = ArrayList(),
            statusIndex = -1, paged = false, actionIndex = 2)
    }

    /** 员工看板。 */
    private fun employee(): Panel {
        // Same four cards as dept, plus a 今日扫码 card keyed on reportOrderNum with report item and
        // report quantity subs.
        val kpis = listOf(
            Kpi("", R.color.tech_blue, "--", "人", -1,
                apiKey = null, subs = listOf(
                    KpiSub("sysUserNum", "系统", R.color.tech_blue),
                    KpiSub("realityUserNum", "现实", R.color.tech_green)
                )),
            Kpi("待生产", R.color.tech_amber, "--", "订单份数", -1,
                apiKey = "waitOrderNum", subs = listOf(
                    KpiSub("waitOrderProductNum", "产品项", R.color.tech_amber),
                    KpiSub("waitOrderProductSum", "产品数量", R.color.tech_amber)
                )),
            Kpi("生产中", R.color.tech_blue, "--", "订单份数", -1,
                apiKey = "producingOrderNum", subs = listOf(
                    KpiSub("producingOrderProductNum", "产品项", R.color.tech_blue),
                    KpiSub("producingOrderProductSum", "产品数量", R.color.tech_blue)
                )),
            Kpi("最近30天完成", R.color.tech_green, "--", "订单份数", -1,
                apiKey = "doneOrderNum", subs = listOf(
                    KpiSub("doneOrderProductNum", "产品项", R.color.tech_green),
                    KpiSub("doneOrderProductSum", "产品数量", R.color.tech_green)
                )),
            Kpi("今日扫码", R.color.tech_cyan, "--", "报工单数", -1,
                apiKey = "reportOrderNum", subs = listOf(
                    KpiSub("reportItemNum", "报工项", R.color.tech_cyan),
                    KpiSub("reportNum", "报工数量", R.color.tech_cyan)
                ))
        )
        val cols = listOf("账号", "姓名", "部门", "岗位", "待生产", "生产中", "最近30天完成", "今日扫码")
        // Eight weights match the eight columns. 部门 is widest at 1.4, and the four order-count
        // columns get 1.15 each.
        val weights = floatArrayOf(0.8f, 0.9f, 1.4f, 1.1f, 1.15f, 1.15f, 1.15f, 1.15f)
        // paged and actionIndex keep their defaults, so this panel is unpaged and has no action
        // column.
        return Panel("员工看板", "员工总数量", kpis, cols, weights, rows = ArrayList(),
            statusIndex = -1)
    }

    /** 客户看板。 */
    private fun customer(): Panel {
        // Five order-stage cards identical to those in process, starting at "0" rather than "--".
        // There is no headcount card.
        val kpis = listOf(
            Kpi("待生产", R.color.tech_amber, "0", "订单份数", -1,
                apiKey = "waitOrderNum", subs = listOf(
                    KpiSub("waitOrderProductNum", "产品项", R.color.tech_amber),
                    KpiSub("waitOrderProductSum", "产品数量", R.color.tech_amber)
                )),
            Kpi("生产中", R.color.tech_blue, "0", "订单份数", -1,
                apiKey = "producingOrderNum", subs = listOf(
                    KpiSub("producingOrderProductNum", "产品项", R.color.tech_blue),
                    KpiSub("producingOrderProductSum", "产品数量", R.color.tech_blue)
                )),
            Kpi("最近30天完成", R.color.tech_green, "0", "订单份数", -1,
                apiKey = "doneOrderNum", subs = listOf(
                    KpiSub("doneOrderProductNum", "产品项", R.color.tech_green),
                    KpiSub("doneOrderProductSum", "产品数量", R.color.tech_green)
                )),
            Kpi("待质检", R.color.tech_purple, "0", "订单份数", -1,
                apiKey = "testingToboOrderNum", subs = listOf(
                    KpiSub("testingToboCount", "产品项", R.color.tech_purple),
                    KpiSub("testingToboNum", "产品数量", R.color.tech_purple)
                )),
            Kpi("待送货", R.color.tech_cyan, "0", "订单份数", -1,
                apiKey = "deliverToboOrderNum", subs = listOf(
                    KpiSub("deliverToboCount", "产品项", R.color.tech_cyan),
                    KpiSub("deliverToboNum", "产品数量", R.color.tech_cyan)
                ))
        )
        val cols = listOf("简称", "缩写", "待生产", "生产中", "最近30天完成", "待质检", "待送货")
        // Seven weights for seven columns. Each of the five count columns gets 1.0, while 缩写 is
        // narrowest at 0.6.
        val weights = floatArrayOf(0.85f, 0.6f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        return Panel("客户看板", "客户总数量", kpis, cols, weights,
            rows = ArrayList(), statusIndex = -1)
    }

    /**
     * Reached for TYPE_PROCESS and for every type string that panel does not match.
     */
    private fun process(): Panel {
        val kpis = listOf(
            Kpi("待生产", R.color.tech_amber, "0", "订单份数", -1,
                apiKey = "waitOrderNum", subs = listOf(
                    KpiSub("waitOrderProductNum", "产品项", R.color.tech_amber),
                    KpiSub("waitOrderProductSum", "产品数量", R.color.tech_amber)
                )),
            Kpi("生产中", R.color.tech_blue, "0", "订单份数", -1,
                apiKey = "producingOrderNum", subs = listOf(
                    KpiSub("producingOrderProductNum", "产品项", R.color.tech_blue),
                    KpiSub("producingOrderProductSum", "产品数量", R.color.tech_blue)
                )),
            Kpi("最近30天完成", R.color.tech_green, "0", "订单份数", -1,
                apiKey = "doneOrderNum", subs = listOf(
                    KpiSub("doneOrderProductNum", "产品项", R.color.tech_green),
                    KpiSub("doneOrderProductSum", "产品数量", R.color.tech_green)
                )),
            Kpi("待质检", R.color.tech_purple, "0", "订单份数", -1,
                apiKey = "testingToboOrderNum", subs = listOf(
                    KpiSub("testingToboCount", "产品项", R.color.tech_purple),
                    KpiSub("testingToboNum", "产品数量", R.color.tech_purple)
                )),
            Kpi("待送货", R.color.tech_cyan, "0", "订单份数", -1,
                apiKey = "deliverToboOrderNum", subs = listOf(
                    KpiSub("deliverToboCount", "产品项", R.color.tech_cyan),
                    KpiSub("deliverToboNum", "产品数量", R.color.tech_cyan)
                ))
        )
        val cols = listOf("工艺名称", "工艺编号", "工艺路线", "待生产", "生产中", "最近30天完成")
        // Six weights for six columns, with 工艺路线 widest at 1.5. The table has no 待质检 or 待送货
        // column, even though the KPI cards above include both.
        val weights = floatArrayOf(1.1f, 0.8f, 1.5f, 1.15f, 1.15f, 1.15f)
        // The title is 工艺看板 while the subtitle is 工序总数量. The panel has an empty row list and no
        // status or action column.
        return Panel("工艺看板", "工序总数量", kpis, cols, weights,
            rows = ArrayList(), statusIndex = -1)
    }

}
