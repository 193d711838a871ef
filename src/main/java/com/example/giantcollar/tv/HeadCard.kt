package com.example.giantcollar.tv

import android.widget.TextView

// ─────────────────────────────────────────────────────────────────────────────
// Data classes
// ─────────────────────────────────────────────────────────────────────────────

/** 头部卡片：标题、颜色、状态码及其统计行 */
data class HeadCard(
    val title: String,
    val color: Int,
    val status: Int,
    val rows: List<StatRow>,
) { var titleTv: TextView? = null }   // 标题 TextView 的引用
