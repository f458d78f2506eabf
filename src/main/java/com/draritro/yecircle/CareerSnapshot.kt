/*
 * Aggregate totals plus per-item lists; all fields default, so CareerSnapshot() is an empty
 * snapshot.
 */
package com.draritro.yecircle

data class CareerSnapshot(
    val completedTotal: Int = 0,
    val plannedTotal: Int = 0,
    val items: List<CareerItem> = emptyList(),
    val nextMilestone: CareerItem? = null,
    val attemptedTotal: Int = 0,
    val notCompletedTotal: Int = 0,
    val missedTotal: Int = 0,
    val pendingReviewTotal: Int = 0,
    val inProgressTotal: Int = 0,
    val notStartedTotal: Int = 0,
    val completionPeriods: Map<String, CompletionPeriodSnapshot> = emptyMap(),
    val dailyItemsByDate: Map<String, List<CareerItem>> = emptyMap()
)
