/*
 * Holds weekly presence figures, with defaults that describe an empty week.
 */
package com.draritro.yecircle

/**
 * By default, the hourly list holds 24 zeros, days and periods are empty, and rest is
 * unconfigured.
 */
data class PresenceSnapshot(
    val weeklyActiveMinutes: Int = 0,
    val weeklyActiveLabel: String = "0分钟",
    val days: List<PresenceDay> = emptyList(),
    val hourly: List<Int> = List(24) { 0 },
    val restConfigured: Boolean = false,
    val periods: Map<String, UsagePeriodSnapshot> = emptyMap(),
    val sleepPeriod: ChildSleepPeriod = ChildSleepPeriod(),
)
