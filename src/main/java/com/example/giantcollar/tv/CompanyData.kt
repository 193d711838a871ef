/*
 * Holds fixed board codes: card type strings, time-type indexes, task status codes with their
 * display names, and preset status pairs for the two built-in boards, plus small lookups that turn
 * type and status values into labels.
 */
package com.example.giantcollar.tv

/**
 * 看板/生产静态信息：任务状态码、时间类型、预设任务组合等。
 */
object CompanyData {

    /** 看板类型常量 */
    const val TYPE_PRODUCING = "producing"   // 待生产 / 生产中
    const val TYPE_URGENT    = "urgent"      // 交货超期 / 加急
    const val TYPE_CUSTOM    = "custom"      // 自定义看板

    /** 时间类型：车间交货 / 客户交货。 */
    const val TIME_TYPE_WORKSHOP = 0
    /**
     * These values double as indexes into TIME_TYPE_NAMES, so 1 selects the customer label.
     */
    const val TIME_TYPE_CUSTOMER = 1

    /** 任务状态码。 */
    const val TASK_WAITING    = 1   // 待生产
    const val TASK_PRODUCING  = 2   // 生产中
    const val TASK_DONE       = 3   // 已完成
    const val TASK_OVERDUE    = 4   // 交货超期
    const val TASK_WARNING    = 5   // 交货预警
    /**
     * Codes run from 1 to 6, so TASK_NAMES[status - 1] gives the label; for example, 4 reads index
     * 3.
     */
    const val TASK_URGENT     = 6   // 加急

    /** 状态码中文名（下标 = 状态码 - 1）。 */
    val TASK_NAMES = arrayOf(
        "待生产",   // 0
        "生产中",   // 1
        "已完成",   // 2
        "交货超期", // 3
        "交货预警", // 4
        "加急",     // 5
    )

    /** 待生产 + 生产中 */
    val PRESET_PRODUCING = intArrayOf(TASK_WAITING, TASK_PRODUCING)
    /** 交货超期 + 加急 */
    val PRESET_URGENT    = intArrayOf(TASK_OVERDUE, TASK_URGENT)

    /** 时间类型中文名 */
    val TIME_TYPE_NAMES = arrayOf("车间交货时间", "客户交货时间")

    /** 一张看板卡片的"类型展示名"。 */
    fun typeName(type: String): String = when (type) {
        // Any string other than the two built-in types maps to the custom label, so typeName never
        // fails on unexpected input.
        TYPE_PRODUCING -> "待生产 / 生产中"
        TYPE_URGENT    -> "交货超期 / 加急"
        TYPE_CUSTOM    -> "自定义看板"
        else           -> "自定义看板"   // 未知类型按自定义处理
    }

    /** 状态码是否属于"交货超期/交货预警"语义 */
    fun isDeliveryStatus(status: Int): Boolean =
        status == TASK_OVERDUE || status == TASK_WARNING

    /** 时间类型的简称 */
    fun timeTypeShortName(timeType: Int): String =
        if (timeType == TIME_TYPE_CUSTOMER) "客户" else "车间"
}
