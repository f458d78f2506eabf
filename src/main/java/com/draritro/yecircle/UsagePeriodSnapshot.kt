/*
 * Immutable record of usage totals for one period, split into PresenceDay buckets; defaults
 * describe an empty period with zero totals and blank dates.
 */
package com.draritro.yecircle

data class UsagePeriodSnapshot(
    val period: String,
    val label: String,
    val startDate: String = "",
    val endDate: String = "",
    val totalSeconds: Int = 0,
    val totalMinutes: Int = 0,
    val totalLabel: String = "0分钟",
    val buckets: List<PresenceDay> = emptyList()
)
