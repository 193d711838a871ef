/*
 * Fetches production-board statistics, lists, trends and per-employee product data from an HTTP
 * server and maps the JSON replies into the data classes declared here. Each public suspend
 * function switches to Dispatchers.IO, builds a path or JSON body, calls get or post, and accepts
 * the reply only when its code field is 0. Fields are read with defaults, so missing values become
 * 0 or empty text. get and post share lastError and the redirect flag. An HTTP or business 401
 * runs onAuthFailed, which clears the token and opens LoginActivity at most once until
 * resetAuthRedirect is called.
 */
package com.example.giantcollar.tv

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 电视看板 API 客户端,基于 HttpURLConnection + org.json。
 *
 * 网络调用均在 Dispatchers.IO 执行。
 */
object TvLookApi {

    /** 最近一次请求的错误信息(含 HTTP 状态码与 URL)。成功即清空。 */
    @Volatile
    var lastError: String? = null
        /**
         * Only get and post write this field. A reply whose business code is neither 0 nor 401
         * still passes through them and sets it to null. After such a reply the fetch function
         * returns null or an empty list while lastError stays null.
         */
        private set

    /**
     * 会话失效(401)跳转登录页的防重入标记:已在跳转时,后续 401 不再清 Token、不再重复打开登录页。
     *
     * 跳转在主线程发起(Handler),避免从 IO 协程直接启动 Activity。
     */
    @Volatile
    private var authRedirecting = false

    /** 放行后续 401 的登录页跳转。 */
    fun resetAuthRedirect() { authRedirecting = false }

    // ========================================================================
    // 看板数据模型
    // ========================================================================

    /** 统计总览 */
    data class DeptStatistics(
        val total: Long,
        val sysUserNum: Long,
        val realityUserNum: Long,
        val userTotal: Long,
        val waitOrderNum: Long,               // 待生产订单数
        val waitOrderProductNum: Long,        // 待生产产品数
        val waitOrderProductSum: Long,
        val producingOrderNum: Long,          // 生产中订单数
        val producingOrderProductNum: Long,   // 生产中产品数
        val producingOrderProductSum: Long,
        val doneOrderNum: Long,               // 已完成订单数
        val doneOrderProductNum: Long,        // 已完成产品数
        val doneOrderProductSum: Long,
        val testingToboOrderNum: Long,        // 待检测订单数
        val testingToboCount: Long,
        val testingToboNum: Long,
        val deliverToboOrderNum: Long,
        val deliverToboCount: Long,
        val deliverToboNum: Long,
        val reportItemNum: Long,
        val reportNum: Double,
        val reportOrderNum: Long,
    )

    /** 部门维度列表项 */
    data class DeptRow(
        val id: Long,
        val name: String,
        val newNumber: Long,
        val number: Long,
        val waitOrderNum: Long,
        val waitOrderProductNum: Long,
        val waitOrderProductSum: Long,
        val producingOrderNum: Long,
        val producingOrderProductNum: Long,
        val producingOrderProductSum: Long,
        val doneOrderNum: Long,
        val doneOrderProductNum: Long,
        val doneOrderProductSum: Long,
        val testingToboOrderNum: Long,
        val deliverToboOrderNum: Long,
    )

    /** 客户维度汇总 */
    data class CustomerRow(
        val id: String,
        val waitOrderNum: Long,
        val waitOrderProductNum: Long,
        val waitOrderProductSum: Long,
        val producingOrderNum: Long,
        val producingOrderProductNum: Long,
        val producingOrderProductSum: Long,
        val doneOrderNum: Long,
        val doneOrderProductNum: Long,
        val doneOrderProductSum: Long,
        val testingToboOrderNum: Long,
        val testingToboCount: Long,
        val testingToboNum: Long,
        val deliverToboOrderNum: Long,
        val deliverToboCount: Long,
        val deliverToboNum: Long,
    )

    /** 客户名称映射 */
    data class CustomerInfo(
        val id: String,
        val referred: String,             // 公司简称
        val referredAdd: String,
        val contactName: String,
        val corporation: String,
    )

    /** 工序维度汇总 */
    data class CraftRow(
        val id: String,
        val code: String,
        val name: String,
        val abbreviations: String,
        val waitOrderNum: Long,
        val waitOrderProductNum: Long,
        val waitOrderProductSum: Long,
        val producingOrderNum: Long,
        val producingOrderProductNum: Long,
        val producingOrderProductSum: Long,
        val doneOrderNum: Long,
        val doneOrderProductNum: Long,
        val doneOrderProductSum: Long,
        val testingToboOrderNum: Long,
        val deliverToboOrderNum: Long,
    )

    /** 工序名称映射 */
    data class CraftInfo(
        val id: String,
        val code: String,
        val name: String,
        val abbreviations: String,      // 工序简称
    )

    /** 产品的单条工序:工序名、状态与负责人 id。 */
    data class CraftEntity(
        val craftName: String,
        val state: Int,
        val staff: Long,
    )

    /** 部门选项 */
    data class DeptOption(
        val id: Long,
        val name: String,
        val number: Long,
    )

    /** 用户维度汇总行 */
    data class SysUserRow(
        val id: Long,
        val account: String,
        val nickName: String,
        val deptName: String,
        val roleName: String,
        val waitOrderNum: Long,
        val waitOrderProductNum: Long,
        val waitOrderProductSum: Long,
        val producingOrderNum: Long,
        val producingOrderProductNum: Long,
        val producingOrderProductSum: Long,
        val doneOrderNum: Long,
        val doneOrderProductNum: Long,
        val doneOrderProductSum: Long,
        val testingToboOrderNum: Long,
        val deliverToboOrderNum: Long,
        val reportItemNum: Long,
        val reportNum: Double,
        val reportOrderNum: Long,
    )

    /** 用户基本信息 */
    data class SysUserInfo(
        val id: Long,
        val account: String,
        val nickName: String,
        val deptName: String,
        val roleName: String,
        val phone: String,
        val email: String,
    )

    /** 数据面板统计 */
    data class DashboardStatistics(
        val completionRate: Double,
        val productionNum: Long,
        val producedNum: Long,
        val closeNum: Long,
        val notProducedNum: Long,
        val testingPercentage: Double,
        val testingNum: Long,
        val testingThroughNum: Long,
        val testingNotNum: Long,
        val deliverPercentage: Double,
        val demandNum: Long,
        val onTimeNum: Long,
        val deliverWaitNum: Long,
        val retentionRate: Double,
        val deliverTotalNum: Long,
        val receivedNum: Long,
        val returnGoodsNum: Long,
    )

    /** 订购/出库趋势点 */
    data class TrendPoint(
        val day: String,
        val orderNum: Long,
        val productNum: Long,
        val productTotalNum: Long,
        val deliverNum: Long,
        val deliver: Long,
        val deliverItem: Long,
        val signNum: Long,
        val returnNum: Long,
        val orderValue: Long,
        val deliverValue: Long,
    )

    /** 看板数量汇总 */
    data class LookCount(
        val todayProductCount: Long,
        val todayProductNum: Long,
        val beforeProductCount: Long,
        val beforeProductNum: Long,
        val futureProductCount: Long,
        val futureProductNum: Long,
        val productToboCount: Long,
        val productToboNum: Long,
        val productMiddleCount: Long,
        val productMiddleNum: Long,
        val productNum: Long,
        val produceCount: Long,
        val produceNum: Long,
        val totalNum: Long,
        val testingToboCount: Long,
        val testingToboNum: Long,
        val deliverToboCount: Long,
        val deliverToboNum: Long,
    )

    /** 看板趋势点 */
    data class LookTrend(
        val day: String,
        val productNum: Long,
        val productTotalNum: Long,
        val productToboNum: Long = 0L,
        val testingToboNum: Long = 0L,
        val deliverToboNum: Long = 0L,
    )

    /** 看板产品行 */
    data class ProductRow(
        val ouserReferred: String,
        val referredAdd: String = "",
        val code: String,
        val name: String,
        val figureNumber: String,
        val num: Int,
        val produceToboNum: Int,
        val produceNum: Int,
        val testingTobeNum: Int,
        val deliverWaitNum: Int,
        val unit: String,
        val craftName: String,
        val deliverDate: String,
        val productId: Long = 0L,
    )

    /** 产品分页结果 */
    data class ProductPage(
        val records: List<ProductRow>,
        val total: Long,
        val pages: Long,
    )

    /** 产品工序详情 */
    data class ProductCraftDetail(
        val productId: Long,
        val code: String,
        val name: String,
        val figureNumber: String,
        val num: Int,
        val produceToboNum: Int,
        val unit: String,
        val statusstr: String,
        val routingVersion: String,
        val blueprint: String,
        val craftList: List<CraftEntity>,
    )

    // ========================================================================
    // 统计接口
    // ========================================================================

    /** 部门维度统计总览 */
    suspend fun fetchDeptStatistics(ctx: Context): DeptStatistics? = withContext(Dispatchers.IO) {
        get(ctx, "/dept/statistics")?.let { parseStatistics(it) }
    }

    /** 用户维度统计(传 deptId 查某部门,null 查全部) */
    suspend fun fetchSysUserStatistics(ctx: Context, deptId: Long?): DeptStatistics? = withContext(Dispatchers.IO) {
        // deptId goes straight into the query string: deptId = 12 gives
        // /sysUser/statistics?deptId=12, while null sends the bare path and asks for every
        // department.
        val path = if (deptId != null) "/sysUser/statistics?deptId=$deptId" else "/sysUser/statistics"
        get(ctx, path)?.let { parseStatistics(it) }
    }

    /** 工序维度统计 */
    suspend fun fetchCraftStatistics(ctx: Context): DeptStatistics? = withContext(Dispatchers.IO) {
        get(ctx, "/metering/get/craftStatistics")?.let { parseStatistics(it) }
    }

    /** 客户维度统计 */
    suspend fun fetchCustomerStatistics(ctx: Context): DeptStatistics? = withContext(Dispatchers.IO) {
        get(ctx, "/metering/get/customerStatistics/total")?.let { parseStatistics(it) }
    }

    /** 数据面板统计 */
    suspend fun fetchDashboardStatistics(
        ctx: Context, startTime: String? = null, endTime: String? = null, timeType: Int? = null,
    ): DashboardStatistics? = withContext(Dispatchers.IO) {
        // Only non-null arguments become fields, so a call with no arguments still posts the empty
        // object {} rather than JSON nulls.
        val body = JSONObject().apply {
            startTime?.let { put("startTime", it) }
            endTime?.let { put("endTime", it) }
            timeType?.let { put("timeType", it) }
        }
        // A null from post covers transport errors, non-2xx statuses and 401 replies; lastError
        // holds the text that tells these apart.
        val json = post(ctx, "/dataPanel/list", body) ?: return@withContext null
        // Any code other than 0, including a missing code read as -1, yields null; post has
        // already set lastError to null for this case.
        if (json.optInt("code", -1) != 0) return@withContext null
        // A data value that is missing or is not a JSON object also yields null rather than a
        // record of zeros.
        val d = json.optJSONObject("data") ?: return@withContext null
        // Percentages and rates use optDouble with a 0.0 fallback, and counts use optLong, which
        // gives 0 for a missing key, so a partial data object still produces a full record.
        DashboardStatistics(
            completionRate = d.optDouble("completionRate", 0.0),
            productionNum = d.optLong("productionNum"),
            producedNum = d.optLong("producedNum"),
            closeNum = d.optLong("closeNum"),
            notProducedNum = d.optLong("notProducedNum"),
            testingPercentage = d.optDouble("testingPercentage", 0.0),
            testingNum = d.optLong("testingNum"),
            testingThroughNum = d.optLong("testingThroughNum"),
            testingNotNum = d.optLong("testingNotNum"),
            deliverPercentage = d.optDouble("deliverPercentage", 0.0),
            demandNum = d.optLong("demandNum"),
            onTimeNum = d.optLong("onTimeNum"),
            deliverWaitNum = d.optLong("deliverWaitNum"),
            retentionRate = d.optDouble("retentionRate", 0.0),
            deliverTotalNum = d.optLong("deliverTotalNum"),
            receivedNum = d.optLong("receivedNum"),
            returnGoodsNum = d.optLong("returnGoodsNum"),
        )
    }

    /** 订购趋势。data 缺失时返回空 List。 */
    suspend fun fetchOrderTrend(ctx: Context, startTime: String? = null, endTime: String? = null, timeType: Int? = null): List<TrendPoint> =
        withContext(Dispatchers.IO) {
            // Same body rule as fetchDashboardStatistics: each null argument is left out of the
            // object instead of being sent as a JSON null.
            val body = JSONObject().apply {
                startTime?.let { put("startTime", it) }
                endTime?.let { put("endTime", it) }
                timeType?.let { put("timeType", it) }
            }
            // A failed request and a reply with a non-zero code (parseTrend returns null) both
            // collapse to an empty list here. An empty result alone therefore does not say whether
            // the request failed.
            post(ctx, "/metering/get/orderChart", body)?.let { parseTrend(it) } ?: emptyList()
        }

    /** 出库趋势。data 缺失时返回空 List。 */
    suspend fun fetchDeliveryTrend(ctx: Context, startTime: String? = null, endTime: String? = null, timeType: Int? = null): List<TrendPoint> =
        withContext(Dispatchers.IO) {
            // Same request shape as fetchOrderTrend, sent to the delivery chart endpoint and
            // parsed by the same parseTrend, so both charts share one TrendPoint layout.
            val body = JSONObject().apply {
                startTime?.let { put("startTime", it) }
                endTime?.let { put("endTime", it) }
                timeType?.let { put("timeType", it) }
            }
            post(ctx, "/metering/get/deliverChart", body)?.let { parseTrend(it) } ?: emptyList()
        }

    /**
     * Turns a trend reply into points. It returns null when code is not 0 and an empty list when
     * data is missing or not an array. Otherwise it makes one point per object element, in array
     * order.
     */
    internal fun parseTrend(json: JSONObject): List<TrendPoint>? {
        if (json.optInt("code", -1) != 0) return null
        val arr = json.optJSONArray("data") ?: return emptyList()
        val list = mutableListOf<TrendPoint>()
        for (i in 0 until arr.length()) {
            // Elements that are not JSON objects are skipped, so the result can be shorter than
            // the array.
            val o = arr.optJSONObject(i) ?: continue
            // Counts are read as text and then parsed, so 15 or "15" both give 15, while "15.5", "
            // 15" with a leading space, or a missing key give 0. Unlike num, nothing is trimmed
            // here.
            list.add(TrendPoint(
                day = o.optString("day"),
                orderNum = o.optString("orderNum").toLongOrNull() ?: 0L,
                productNum = o.optString("productNum").toLongOrNull() ?: 0L,
                productTotalNum = o.optString("productTotalNum").toLongOrNull() ?: 0L,
                deliverNum = o.optString("deliverNum").toLongOrNull() ?: 0L,
                deliver = o.optString("deliver").toLongOrNull() ?: 0L,
                deliverItem = o.optString("deliverItem").toLongOrNull() ?: 0L,
                signNum = o.optString("signNum").toLongOrNull() ?: 0L,
                returnNum = o.optString("returnNum").toLongOrNull() ?: 0L,
                orderValue = o.optString("orderValue").toLongOrNull() ?: 0L,
                deliverValue = o.optString("deliverValue").toLongOrNull() ?: 0L,
            ))
        }
        return list
    }

    /** 面板产量统计 */
    suspend fun fetchPanelStatistics(ctx: Context, startTime: String? = null, endTime: String? = null, timeType: Int? = null): DeptStatistics? =
        withContext(Dispatchers.IO) {
            // Posts the same optional range fields as the trend calls, but parses the reply into
            // DeptStatistics, the shape shared with the department, user, craft and customer
            // statistics calls.
            val body = JSONObject().apply {
                startTime?.let { put("startTime", it) }
                endTime?.let { put("endTime", it) }
                timeType?.let { put("timeType", it) }
            }
            post(ctx, "/dataPanel/overView", body)?.let { parseStatistics(it) }
        }

    /**
     * Shared parser for every call that returns DeptStatistics. It returns null when code is not 0
     * or data is not an object. Otherwise it copies each field, with optLong giving 0 and
     * optDouble giving 0.0 for missing keys.
     */
    internal fun parseStatistics(json: JSONObject): DeptStatistics? {
        if (json.optInt("code", -1) != 0) return null
        val d = json.optJSONObject("data") ?: return null
        return DeptStatistics(
            total = d.optLong("total"),
            sysUserNum = d.optLong("sysUserNum"),
            realityUserNum = d.optLong("realityUserNum"),
            userTotal = d.optLong("userTotal"),
            waitOrderNum = d.optLong("waitOrderNum"),
            waitOrderProductNum = d.optLong("waitOrderProductNum"),
            waitOrderProductSum = d.optLong("waitOrderProductSum"),
            producingOrderNum = d.optLong("producingOrderNum"),
            producingOrderProductNum = d.optLong("producingOrderProductNum"),
            producingOrderProductSum = d.optLong("producingOrderProductSum"),
            doneOrderNum = d.optLong("doneOrderNum"),
            doneOrderProductNum = d.optLong("doneOrderProductNum"),
            doneOrderProductSum = d.optLong("doneOrderProductSum"),
            testingToboOrderNum = d.optLong("testingToboOrderNum"),
            testingToboCount = d.optLong("testingToboCount"),
            testingToboNum = d.optLong("testingToboNum"),
            deliverToboOrderNum = d.optLong("deliverToboOrderNum"),
            deliverToboCount = d.optLong("deliverToboCount"),
            deliverToboNum = d.optLong("deliverToboNum"),
            reportItemNum = d.optLong("reportItemNum"),
            reportNum = d.optDouble("reportNum", 0.0),
            reportOrderNum = d.optLong("reportOrderNum"),
        )
    }

    // ========================================================================
    // 列表接口
    // ========================================================================

    /** 用户维度列表(传 deptId 查某部门下用户,null 查全部)。data 为扁平数组。 */
    suspend fun fetchSysUserList(ctx: Context, deptId: Long?): List<SysUserRow> =
        withContext(Dispatchers.IO) {
            // deptId = 5 gives /sysUser/statistics/list?deptId=5; null drops the query and lists
            // users of all departments.
            val path = if (deptId != null) "/sysUser/statistics/list?deptId=$deptId" else "/sysUser/statistics/list"
            // takeIf keeps the reply only when code is 0. A failed request, any other code, or a
            // data value that is not an array each give an empty list. Non-object elements are
            // dropped by mapNotNull before mapping.
            val arr = get(ctx, path)
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                SysUserRow(
                    id = o.num("id"),
                    account = o.optString("account"),
                    nickName = o.optString("nickName"),
                    deptName = o.optString("deptName"),
                    roleName = o.optString("roleName"),
                    waitOrderNum = o.num("waitOrderNum"),
                    waitOrderProductNum = o.num("waitOrderProductNum"),
                    waitOrderProductSum = o.num("waitOrderProductSum"),
                    producingOrderNum = o.num("producingOrderNum"),
                    producingOrderProductNum = o.num("producingOrderProductNum"),
                    producingOrderProductSum = o.num("producingOrderProductSum"),
                    doneOrderNum = o.num("doneOrderNum"),
                    doneOrderProductNum = o.num("doneOrderProductNum"),
                    doneOrderProductSum = o.num("doneOrderProductSum"),
                    testingToboOrderNum = o.num("testingToboOrderNum"),
                    deliverToboOrderNum = o.num("deliverToboOrderNum"),
                    reportItemNum = o.num("reportItemNum"),
                    reportNum = o.optDouble("reportNum", 0.0),
                    reportOrderNum = o.num("reportOrderNum"),
                )
            }
        }

    /** 客户维度汇总 */
    suspend fun fetchCustomerList(ctx: Context): List<CustomerRow> =
        withContext(Dispatchers.IO) {
            // Posted with no body, so post leaves doOutput false and sends only headers. The reply
            // is read like the other flat-array lists.
            val arr = post(ctx, "/metering/get/customerStatistics")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                CustomerRow(
                    id = o.optString("id"),
                    waitOrderNum = o.num("waitOrderNum"),
                    waitOrderProductNum = o.num("waitOrderProductNum"),
                    waitOrderProductSum = o.num("waitOrderProductSum"),
                    producingOrderNum = o.num("producingOrderNum"),
                    producingOrderProductNum = o.num("producingOrderProductNum"),
                    producingOrderProductSum = o.num("producingOrderProductSum"),
                    doneOrderNum = o.num("doneOrderNum"),
                    doneOrderProductNum = o.num("doneOrderProductNum"),
                    doneOrderProductSum = o.num("doneOrderProductSum"),
                    testingToboOrderNum = o.num("testingToboOrderNum"),
                    testingToboCount = o.num("testingToboCount"),
                    testingToboNum = o.num("testingToboNum"),
                    deliverToboOrderNum = o.num("deliverToboOrderNum"),
                    deliverToboCount = o.num("deliverToboCount"),
                    deliverToboNum = o.num("deliverToboNum"),
                )
            }
        }

    /** 客户名称映射(data 为扁平数组) */
    suspend fun fetchCustomerInfoList(ctx: Context): List<CustomerInfo> =
        withContext(Dispatchers.IO) {
            // Also posted without a body. id is kept as text, the same type as CustomerRow.id, and
            // every other field falls back to an empty string when its key is missing.
            val arr = post(ctx, "/Customer/Find/list")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                CustomerInfo(
                    id = o.optString("id"),
                    referred = o.optString("referred"),
                    referredAdd = o.optString("referredAdd"),
                    contactName = o.optString("contactName"),
                    corporation = o.optString("corporation"),
                )
            }
        }

    /** 工序名称映射(data 为扁平数组) */
    suspend fun fetchCraftInfoList(ctx: Context): List<CraftInfo> =
        withContext(Dispatchers.IO) {
            // A GET whose rows are copied as plain strings, including id, so a numeric id from the
            // server arrives as its text form.
            val arr = get(ctx, "/craft/get")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                CraftInfo(
                    id = o.optString("id"),
                    code = o.optString("code"),
                    name = o.optString("name"),
                    abbreviations = o.optString("abbreviations"),
                )
            }
        }

    /** 工序维度列表(data 为扁平数组) */
    suspend fun fetchCraftList(ctx: Context): List<CraftRow> =
        withContext(Dispatchers.IO) {
            // Rows combine name fields with counts. Every count passes through num, so numbers
            // sent as strings still parse, and blank or unparseable values give 0.
            val arr = get(ctx, "/metering/get/craftStatistics/list")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                CraftRow(
                    id = o.optString("id"),
                    code = o.optString("code"),
                    name = o.optString("name"),
                    abbreviations = o.optString("abbreviations"),
                    waitOrderNum = o.num("waitOrderNum"),
                    waitOrderProductNum = o.num("waitOrderProductNum"),
                    waitOrderProductSum = o.num("waitOrderProductSum"),
                    producingOrderNum = o.num("producingOrderNum"),
                    producingOrderProductNum = o.num("producingOrderProductNum"),
                    producingOrderProductSum = o.num("producingOrderProductSum"),
                    doneOrderNum = o.num("doneOrderNum"),
                    doneOrderProductNum = o.num("doneOrderProductNum"),
                    doneOrderProductSum = o.num("doneOrderProductSum"),
                    testingToboOrderNum = o.num("testingToboOrderNum"),
                    deliverToboOrderNum = o.num("deliverToboOrderNum"),
                )
            }
        }

    /** 部门选项(data 为扁平数组) */
    suspend fun fetchDeptOptions(ctx: Context): List<DeptOption> =
        withContext(Dispatchers.IO) {
            // Posted without a body. id and number go through num, so an id sent as text still
            // becomes a Long, and an unparseable one becomes 0.
            val arr = post(ctx, "/dataPanel/overView/company")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                DeptOption(
                    id = o.num("id"),
                    name = o.optString("name"),
                    number = o.num("number"),
                )
            }
        }

    /** 部门维度列表(data 为扁平数组) */
    suspend fun fetchDeptList(ctx: Context): List<DeptRow> =
        withContext(Dispatchers.IO) {
            // DeptRow ids are Longs read through num, unlike the string ids kept for the customer
            // and craft rows.
            val arr = get(ctx, "/dept/orderStatistics")
                ?.takeIf { it.optInt("code", -1) == 0 }
                ?.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                DeptRow(
                    id = o.num("id"),
                    name = o.optString("name"),
                    newNumber = o.num("newNumber"),
                    number = o.num("number"),
                    waitOrderNum = o.num("waitOrderNum"),
                    waitOrderProductNum = o.num("waitOrderProductNum"),
                    waitOrderProductSum = o.num("waitOrderProductSum"),
                    producingOrderNum = o.num("producingOrderNum"),
                    producingOrderProductNum = o.num("producingOrderProductNum"),
                    producingOrderProductSum = o.num("producingOrderProductSum"),
                    doneOrderNum = o.num("doneOrderNum"),
                    doneOrderProductNum = o.num("doneOrderProductNum"),
                    doneOrderProductSum = o.num("doneOrderProductSum"),
                    testingToboOrderNum = o.num("testingToboOrderNum"),
                    deliverToboOrderNum = o.num("deliverToboOrderNum"),
                )
            }
        }

    // ========================================================================
    // 看板(按状态)接口
    // ========================================================================

    /** 看板查询条件;有 deptId 时按部门查询,否则按公司查询。 */
    internal fun lookQueryBody(
        customer: Long?, craft: Long?, day: Int? = null, deptId: Long? = null, timeType: Int? = null,
    ): JSONObject {
        // Optional filters are added only when non-null, and the scope fields are always set.
        // Example: deptId = 3, customer = 8 and the rest null gives customer 8, departmentId 3 and
        // type department.
        val body = JSONObject()
        if (customer != null) body.put("customer", customer)
        if (craft != null) body.put("craft", craft)
        if (day != null) body.put("day", day)
        if (timeType != null) body.put("timeType", timeType)
        // deptId sets departmentId and type together, so type is always present and departmentId
        // appears only with type department.
        if (deptId != null) {
            body.put("departmentId", deptId)
            body.put("type", "department")
        } else {
            body.put("type", "company")
        }
        return body
    }

    /**
     * Fetches the product rows for one board status. The status picks the endpoint through
     * lookListPath, and the filters come from lookQueryBody.
     */
    suspend fun fetchProductList(
        ctx: Context, status: Int, customer: Long? = null, craft: Long? = null, day: Int? = null,
        deptId: Long? = null, timeType: Int? = null,
    ): List<ProductRow> = withContext(Dispatchers.IO) {
        // Example: status 3 posts to /look/getDoneProductList; any status outside 2 to 6 falls
        // back to getWaitProductList.
        val arr = post(ctx, "/look/" + lookListPath(status), lookQueryBody(customer, craft, day, deptId, timeType))
            ?.takeIf { it.optInt("code", -1) == 0 }
            ?.optJSONArray("data") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            ProductRow(
                ouserReferred = o.optString("ouserReferred"),
                referredAdd = o.optString("referredAdd"),
                code = o.optString("code"),
                name = o.optString("name"),
                figureNumber = o.optString("figureNumber"),
                num = o.numInt("num"),
                produceToboNum = o.numInt("produceToboNum"),
                produceNum = o.numInt("produceNum"),
                testingTobeNum = o.numInt("testingTobeNum"),
                deliverWaitNum = o.numInt("deliverWaitNum"),
                unit = o.optString("unit"),
                craftName = o.optString("craftName"),
                deliverDate = o.optString("deliverDate"),
                productId = o.num("productId"),
            )
        }
    }

    /**
     * Fetches the totals for one status from the matching count endpoint. null means the request
     * failed, the code was not 0, or data was not an object.
     */
    suspend fun fetchLookCount(
        ctx: Context, status: Int, customer: Long? = null, craft: Long? = null, day: Int? = null,
        deptId: Long? = null, timeType: Int? = null,
    ): LookCount? = withContext(Dispatchers.IO) {
        val json = post(ctx, "/look/" + lookCountPath(status), lookQueryBody(customer, craft, day, deptId, timeType))
            ?: return@withContext null
        if (json.optInt("code", -1) != 0) return@withContext null
        val d = json.optJSONObject("data") ?: return@withContext null
        // toLookCount reads every field through num, so totals the endpoint leaves out become 0
        // instead of failing.
        d.toLookCount()
    }

    /**
     * Fetches the per-day chart for one status with the same filters as the list and count calls.
     * All six fields are read through num, so keys a given status omits still come back as 0.
     */
    suspend fun fetchLookTrend(
        ctx: Context, status: Int, customer: Long? = null, craft: Long? = null, day: Int? = null,
        deptId: Long? = null, timeType: Int? = null,
    ): List<LookTrend> = withContext(Dispatchers.IO) {
        // lookChartPath uses the same status numbering as the list and count paths, so one status
        // value keeps the three calls on the same board.
        val arr = post(ctx, "/look/" + lookChartPath(status), lookQueryBody(customer, craft, day, deptId, timeType))
            ?.takeIf { it.optInt("code", -1) == 0 }
            ?.optJSONArray("data") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            LookTrend(
                day = o.optString("day"),
                productNum = o.num("productNum"),
                productTotalNum = o.num("productTotalNum"),
                productToboNum = o.num("productToboNum"),
                testingToboNum = o.num("testingToboNum"),
                deliverToboNum = o.num("deliverToboNum"),
            )
        }
    }

    // ========================================================================
    // 员工看板接口
    // ========================================================================

    /** 员工看板查询条件;dayType 为 today / before / future 时加对应的日期筛选。 */
    internal fun employeeLookBody(userId: Long, dayType: String?): JSONObject {
        // userId, type user and the wait and producing flags are always sent, and dayType adds one
        // more true flag. Example: dayType "before" adds before:true to those four fields. null or
        // any other text adds nothing.
        val body = JSONObject()
        body.put("userId", userId)
        body.put("type", "user")
        body.put("wait", true)
        body.put("producing", true)
        when (dayType) {
            "today" -> body.put("today", true)
            "before" -> body.put("before", true)
            "future" -> body.put("future", true)
        }
        return body
    }

    /**
     * userId goes into the query string. A failed request, a non-zero code or a missing data
     * object all give null.
     */
    suspend fun fetchSysUserInfo(ctx: Context, userId: Long): SysUserInfo? = withContext(Dispatchers.IO) {
        val json = get(ctx, "/sysUser/info?id=$userId") ?: return@withContext null
        if (json.optInt("code", -1) != 0) return@withContext null
        // Fields are copied from the data object itself, not from an array, so this call returns
        // exactly one user or null.
        val d = json.optJSONObject("data") ?: return@withContext null
        SysUserInfo(
            id = d.num("id"),
            account = d.optString("account"),
            nickName = d.optString("nickName"),
            deptName = d.optString("deptName"),
            roleName = d.optString("roleName"),
            phone = d.optString("phone"),
            email = d.optString("email"),
        )
    }

    /**
     * Pages one employee's products: the employee body plus current and size go out in a single
     * POST.
     */
    suspend fun fetchEmployeeProductList(
        ctx: Context, userId: Long, current: Long, size: Long, dayType: String?,
    ): ProductPage? = withContext(Dispatchers.IO) {
        val body = employeeLookBody(userId, dayType)
        // current and size are added after the shared body is built, so fetchEmployeeProductCount,
        // which uses the same builder, sends no paging fields.
        body.put("current", current)
        body.put("size", size)
        val json = post(ctx, "/look/getEmployeeProductList", body) ?: return@withContext null
        if (json.optInt("code", -1) != 0) return@withContext null
        val d = json.optJSONObject("data") ?: return@withContext null
        // records is optional. A data object without it still yields a page with an empty list and
        // the total and pages counts.
        val arr = d.optJSONArray("records")
        val records = if (arr == null) emptyList() else
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                ProductRow(
                    ouserReferred = o.optString("ouserReferred"),
                    referredAdd = o.optString("referredAdd"),
                    code = o.optString("code"),
                    name = o.optString("name"),
                    figureNumber = o.optString("figureNumber"),
                    num = o.numInt("num"),
                    produceToboNum = o.numInt("produceToboNum"),
                    produceNum = o.numInt("produceNum"),
                    testingTobeNum = o.numInt("testingTobeNum"),
                    deliverWaitNum = o.numInt("deliverWaitNum"),
                    unit = o.optString("unit"),
                    craftName = o.optString("craftName"),
                    deliverDate = o.optString("deliverDate"),
                    productId = o.num("productId"),
                )
            }
        // total and pages pass through num, so missing values give 0, and the page is returned
        // even when records was empty.
        ProductPage(records, d.num("total"), d.num("pages"))
    }

    /**
     * Totals for one employee, using the same filters as the list minus the paging fields. The
     * data object is mapped by toLookCount.
     */
    suspend fun fetchEmployeeProductCount(ctx: Context, userId: Long, dayType: String?): LookCount? =
        withContext(Dispatchers.IO) {
            val json = post(ctx, "/look/getEmployeeProductCount", employeeLookBody(userId, dayType))
                ?: return@withContext null
            if (json.optInt("code", -1) != 0) return@withContext null
            val d = json.optJSONObject("data") ?: return@withContext null
            d.toLookCount()
        }

    /**
     * Loads one product's routing detail, with productId in the query string.
     */
    suspend fun fetchEmployeeProductCraft(ctx: Context, productId: Long): ProductCraftDetail? =
        withContext(Dispatchers.IO) {
            val json = get(ctx, "/look/getEmployeeProductCraft?productId=$productId") ?: return@withContext null
            if (json.optInt("code", -1) != 0) return@withContext null
            val d = json.optJSONObject("data") ?: return@withContext null
            // A missing craftList gives an empty list. Otherwise non-object elements are skipped,
            // and each craft keeps state as Int via numInt and staff as Long via num.
            val arr = d.optJSONArray("craftList")
            val crafts = if (arr == null) emptyList() else
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                    CraftEntity(
                        craftName = o.optString("craftName"),
                        state = o.numInt("state"),
                        staff = o.num("staff"),
                    )
                }
            // The top-level numbers default to 0 through num and numInt, and the text fields fall
            // back to empty strings, so only a failed request or bad code yields null.
            ProductCraftDetail(
                productId = d.num("productId"),
                code = d.optString("code"),
                name = d.optString("name"),
                figureNumber = d.optString("figureNumber"),
                num = d.numInt("num"),
                produceToboNum = d.numInt("produceToboNum"),
                unit = d.optString("unit"),
                statusstr = d.optString("statusstr"),
                routingVersion = d.optString("routingVersion"),
                blueprint = d.optString("blueprint"),
                craftList = crafts,
            )
        }

    /**
     * Shared by fetchLookCount and fetchEmployeeProductCount so both read the same keys. Each
     * field defaults to 0 through num.
     */
    private fun JSONObject.toLookCount() = LookCount(
        todayProductCount = num("todayProductCount"),
        todayProductNum = num("todayProductNum"),
        beforeProductCount = num("beforeProductCount"),
        beforeProductNum = num("beforeProductNum"),
        futureProductCount = num("futureProductCount"),
        futureProductNum = num("futureProductNum"),
        productToboCount = num("productToboCount"),
        productToboNum = num("productToboNum"),
        productMiddleCount = num("productMiddleCount"),
        productMiddleNum = num("productMiddleNum"),
        productNum = num("productNum"),
        produceCount = num("produceCount"),
        produceNum = num("produceNum"),
        totalNum = num("totalNum"),
        testingToboCount = num("testingToboCount"),
        testingToboNum = num("testingToboNum"),
        deliverToboCount = num("deliverToboCount"),
        deliverToboNum = num("deliverToboNum"),
    )

    /** 数字字段可能以字符串返回;空白或无法解析时为 0。 */
    private fun JSONObject.num(name: String): Long =
        optString(name).ifBlank { "0" }.trim().toLongOrNull() ?: 0L

    /**
     * Narrows num with Long.toInt, which keeps the low 32 bits: 5 stays 5, but 4294967301 also
     * becomes 5.
     */
    private fun JSONObject.numInt(name: String): Int = num(name).toInt()

    /**
     * Module-visible wrappers over the private extensions, so code outside this object can reuse
     * the same lenient number parsing.
     */
    internal fun num(json: JSONObject, name: String): Long = json.num(name)
    internal fun numInt(json: JSONObject, name: String): Int = json.numInt(name)

    // ========================================================================
    // 内部 GET / POST 实现
    // ========================================================================

    internal fun get(ctx: Context, path: String): JSONObject? {
        // The full URL is the configured base plus path. Opening the connection sends nothing; the
        // request goes out when responseCode is first read.
        val url = URL(ServerConfig.getFullUrl(ctx) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Connect and read each time out after 5000 ms. A timeout surfaces as an exception caught
        // below and recorded in lastError.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // The Authorization header is set only when a token is stored, and the token is used as
        // the header value with no prefix added here.
        LoginManager.getToken(ctx)?.let { conn.setRequestProperty("Authorization", it) }
        return try {
            // Reading responseCode performs the request, so connection failures and timeouts throw
            // at this point and go to the catch.
            val code = conn.responseCode
            // As in post, HTTP 401 or a business code of 401 clears the token and opens login.
            if (code == 401) { lastError = "401未授权 → ${ServerConfig.getFullUrl(ctx)}$path"; onAuthFailed(ctx); return null }
            // Non-2xx replies record their status and URL; unlike post, the error body is neither
            // read nor logged.
            if (code !in 200..299) { lastError = "GET HTTP $code → ${ServerConfig.getFullUrl(ctx)}$path"; return null }
            // Text is decoded as UTF-8, the default of Kotlin's bufferedReader. A body that is not
            // a JSON object makes the constructor on the next line throw, and the catch records
            // that.
            val text = (conn.inputStream ?: return null).bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) == 401) { lastError = "会话失效(业务401) → ${ServerConfig.getFullUrl(ctx)}$path"; onAuthFailed(ctx); return null }
            // Only a fully parsed reply whose code is not 401 clears lastError, even when its code
            // reports some other failure.
            lastError = null
            json
        } catch (e: Exception) {
            // The message carries the exception's class name and text followed by the URL, so a
            // timeout and a parse error read differently.
            lastError = "GET ${e.javaClass.simpleName}:${e.message} → ${ServerConfig.getFullUrl(ctx)}$path"; null
        } finally { conn.disconnect() }
    }

    /**
     * Same flow as get, plus an optional JSON body, a Content-Type header and logging of error
     * replies. A null body sends a POST with no content.
     */
    internal fun post(ctx: Context, path: String, body: JSONObject? = null): JSONObject? {
        val url = URL(ServerConfig.getFullUrl(ctx) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // doOutput must be true before outputStream can be used. It stays false when there is no
        // body, so no output stream is opened.
        conn.doOutput = (body != null)
        LoginManager.getToken(ctx)?.let { conn.setRequestProperty("Authorization", it) }
        // Content-Type is set even when no body is written.
        conn.setRequestProperty("Content-Type", "application/json")
        return try {
            // The body is written as UTF-8 and closed before responseCode is read. It must come
            // first, because reading the response sends the request.
            body?.let { json ->
                conn.outputStream.bufferedWriter().use { it.write(json.toString()) }
            }
            val code = conn.responseCode
            // HTTP 401 is handled before the status range check, so it triggers the login redirect
            // instead of being recorded as a plain error.
            if (code == 401) {
                lastError = "401未授权 → ${ServerConfig.getFullUrl(ctx)}$path"
                onAuthFailed(ctx)
                return null
            }
            if (code !in 200..299) {
                // For non-2xx replies the error stream is read only for the log, and a missing
                // stream gives a placeholder. lastError keeps just the status and URL.
                val errBody = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "(无响应体)"
                android.util.Log.e("TvLookApi", "HTTP $code for $path, body=$errBody")
                lastError = "HTTP $code → ${ServerConfig.getFullUrl(ctx)}$path"
                return null
            }
            val text = (conn.inputStream ?: return null).bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // 业务码 401 与 HTTP 401 同样视为会话失效
            if (json.optInt("code", -1) == 401) {
                lastError = "会话失效(业务401) → ${ServerConfig.getFullUrl(ctx)}$path"
                onAuthFailed(ctx)
                return null
            }
            lastError = null
            json
        } catch (e: Exception) {
            // Exceptions from writing the body, connecting, reading or parsing all land here. Each
            // one is stored in lastError and logged with its stack trace.
            lastError = "${e.javaClass.simpleName}:${e.message} → ${ServerConfig.getFullUrl(ctx)}$path"
            android.util.Log.e("TvLookApi", "API error: ${ServerConfig.getFullUrl(ctx)}$path", e)
            null
        } finally {
            // disconnect runs on every exit, including the early returns inside the try block.
            conn.disconnect()
        }
    }

    /** 会话失效:未在跳转中时清 Token 并打开登录页;跳转失败则放行下一次。 */
    private fun onAuthFailed(ctx: Context) {
        // Once the flag is set, every later 401 returns here without clearing the token or opening
        // the login page again. That lasts until resetAuthRedirect is called or a launch failure
        // clears the flag.
        // Checked and set under one lock, so two parallel 401s open the login page once.
        synchronized(this) {
            if (authRedirecting) return
            authRedirecting = true
        }
        try {
            // The token is cleared on the calling thread before the login page is queued.
            LoginManager.clearToken(ctx)
            // NEW_TASK is required to start an Activity from a context that may not be an
            // Activity. Together with CLEAR_TASK it replaces the current task, so the login page
            // is the only screen left.
            val intent = Intent(ctx, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // 主线程启动登录页,避免 IO 协程里直接 startActivity 被拒
            Handler(Looper.getMainLooper()).post {
                try {
                    ctx.startActivity(intent)
                    android.util.Log.i("TvLookApi", "会话失效(401)，已跳转登录页")
                } catch (e: Exception) {
                    // Runs later on the main thread if the launch throws. The flag is volatile, so
                    // IO threads see the reset, and the next 401 tries the redirect again.
                    authRedirecting = false
                }
            }
        } catch (e: Exception) {
            // Covers failures before the launch is queued, so the flag is not left set with no
            // login page shown.
            authRedirecting = false
        }
    }

    /**
     * Maps status to a chart endpoint: 2 middle, 3 done, 4 delivery overdue, 5 delivery alert and
     * 6 urgent production. Any other value, such as 0 or 1, gives the wait chart. The three path
     * functions share this numbering, so a new status has to be added to all three.
     */
    internal fun lookChartPath(status: Int): String = when (status) {
        2 -> "getMiddleProductChart"
        3 -> "getDoneProductChart"
        4 -> "getDeliveryOverdueChart"
        5 -> "getDeliveryAlertChart"
        6 -> "getUrgentProductionChart"
        else -> "getWaitProductChart"
    }

    /**
     * Count endpoints keyed by the same status numbers as lookChartPath; status 7, for example,
     * falls back to getWaitProductCount.
     */
    internal fun lookCountPath(status: Int): String = when (status) {
        2 -> "getMiddleProductCount"
        3 -> "getDoneProductCount"
        4 -> "getDeliveryOverdueCount"
        5 -> "getDeliveryAlertCount"
        6 -> "getUrgentProductionCount"
        else -> "getWaitProductCount"
    }

    /**
     * List endpoints with the same numbering. fetchProductList prefixes the result with /look/ to
     * form the request path.
     */
    internal fun lookListPath(status: Int): String = when (status) {
        2 -> "getMiddleProductList"
        3 -> "getDoneProductList"
        4 -> "getDeliveryOverdueList"
        5 -> "getDeliveryAlertList"
        6 -> "getUrgentProductionList"
        else -> "getWaitProductList"
    }
}
