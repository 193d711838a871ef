/*
 * Saves and restores one board selection per panel type in shared preferences. The title, the type
 * and three integer lists are stored as comma-separated strings under keys built from the panel
 * type. save ignores incomplete selections. load rebuilds a LastBoard only when every required key
 * is present, the type is custom, and the head and table lists parse to something non-empty.
 */
package com.example.giantcollar.tv

import android.content.Context

/**
 * 按 panelType 持久化上次的看板选择（来源标题、类型、图表/首部/表格列）。
 * key 用 panelType，避免不同看板的选择互相污染。
 *
 * - load 时若 type ≠ "custom" 一律丢弃。
 */
object LastBoardStore {

    private const val PREFS = "last_board_prefs"
    const val TYPE_CUSTOM = "custom"

    data class LastBoard(
        val fromTitle: String,
        val type: String,
        val charts: IntArray,
        val head: IntArray,
        val table: IntArray,
    ) {
        /**
         * Data-class equality compares arrays by identity, so contents are compared explicitly
         * here and in hashCode.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LastBoard) return false
            return fromTitle == other.fromTitle && type == other.type &&
                charts.contentEquals(other.charts) &&
                head.contentEquals(other.head) &&
                table.contentEquals(other.table)
        }
        override fun hashCode(): Int {
            var r = fromTitle.hashCode()
            r = 31 * r + type.hashCode()
            r = 31 * r + charts.contentHashCode()
            r = 31 * r + head.contentHashCode()
            r = 31 * r + table.contentHashCode()
            return r
        }
    }

    fun save(ctx: Context, panelType: String, lb: LastBoard) {
        if (panelType.isBlank()) return
        // Empty head or table lists are never written, which matches load rejecting them.
        if (lb.head.isEmpty() || lb.table.isEmpty()) return
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new values.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("${prefix(panelType)}_title", lb.fromTitle)
            .putString("${prefix(panelType)}_type",  lb.type)
            .putString("${prefix(panelType)}_charts", lb.charts.joinToString(","))
            .putString("${prefix(panelType)}_head",   lb.head.joinToString(","))
            .putString("${prefix(panelType)}_table",  lb.table.joinToString(","))
            .apply()
    }

    fun load(ctx: Context, panelType: String): LastBoard? {
        if (panelType.isBlank()) return null
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val title = sp.getString("${prefix(panelType)}_title", null) ?: return null
        val type  = sp.getString("${prefix(panelType)}_type",  null) ?: return null
        if (type != TYPE_CUSTOM) return null
        val head = parseInts(sp.getString("${prefix(panelType)}_head", "")).takeIf { it.isNotEmpty() } ?: return null
        val table = parseInts(sp.getString("${prefix(panelType)}_table", "")).takeIf { it.isNotEmpty() } ?: return null
        // Charts may be empty, unlike head and table.
        val charts = parseInts(sp.getString("${prefix(panelType)}_charts", ""))
        return LastBoard(title, type, charts, head, table)
    }

    private fun prefix(panelType: String) = "last_${panelType}"
    private fun parseInts(raw: String?): IntArray {
        if (raw.isNullOrBlank()) return IntArray(0)
        // Non-numeric pieces are dropped; for example, "3,x,5" parses to [3, 5].
        return raw.split(",").mapNotNull { it.toIntOrNull() }.toIntArray()
    }
}
