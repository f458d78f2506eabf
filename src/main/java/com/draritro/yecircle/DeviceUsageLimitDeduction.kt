/*
 * Records one deduction: seconds used that day, points charged, and balance before and after.
 */
package com.draritro.yecircle

data class DeviceUsageLimitDeduction(
    val usageDate: String,
    val createdAt: String,
    val dailyTotalSeconds: Int,
    val deductionPoints: Int,
    val pointsBefore: Double,
    val pointsAfter: Double,
)
