package com.draritro.yecircle

/**
 * The workspace's tasks tab: catalog templates, plans and the count awaiting review.
 */
data class WorkspaceTasks(
    val templates: List<TaskTemplate> = emptyList(),
    val plans: List<TaskPlan> = emptyList(),
    val pendingReviewCount: Int = 0
)
