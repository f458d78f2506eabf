/*
 * Holds one period's completion summary (counts, rate, per-day buckets, points and minutes), with
 * every field except period and label defaulting to empty or zero.
 */
package com.draritro.yecircle

data class CompletionPeriodSnapshot(
    val period: String,
    val label: String,
    val startDate: String = "",
    val endDate: String = "",
    val total: Int = 0,
    val completed: Int = 0,
    val rate: Int = 0,
    val buckets: List<CompletionDay> = emptyList(),
    val points: Int = 0,
    val minutes: Int = 0
)
