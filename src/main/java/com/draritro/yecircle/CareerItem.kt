/*
 * Immutable per-item tally: a name and category with completion, record, duration and status
 * counts.
 */
package com.draritro.yecircle

data class CareerItem(
    val templateId: Int = 0,
    val name: String,
    val category: String,
    val completedCount: Int,
    val recordCount: Int,
    val durationMinutes: Int,
    val attemptedCount: Int = 0,
    val notCompletedCount: Int = 0,
    val missedCount: Int = 0,
    val pendingReviewCount: Int = 0,
    val inProgressCount: Int = 0,
    val notStartedCount: Int = 0,
    val pointsTotal: Int = 0
)
