/*
 * Pairs each task filter with a lowercase apiValue string and a display title.
 */
package com.draritro.yecircle

enum class TaskFilter(
    val apiValue: String,
    val title: String,
) {
    TODAY("today", "今日"),
    YESTERDAY("yesterday", "昨日"),
    HISTORY("history", "历史"),
}
