package com.draritro.yecircle

/** Today's tasks: total, completed, the rate in percent, points and minutes. */
data class TodaySummary(
    val total: Int = 0,
    val completed: Int = 0,
    val rate: Int = 0,
    val points: Int = 0,
    val minutes: Int = 0
)
