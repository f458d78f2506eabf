/*
 * Gathers growth statistics and nested snapshots into one data class whose fields all have
 * defaults, so a bare GrowthData() is a complete value.
 */
package com.draritro.yecircle

/**
 * completionRate is stored, not computed from completedTasks and totalTasks; dimensions default to
 * five entries, each scored 80.
 */
data class GrowthData(
    val streakDays: Int = 0,
    val completionRate: Int = 0,
    val completedTasks: Int = 0,
    val totalTasks: Int = 0,
    val accessMinutes: Int = 0,
    val weeklyAccessMinutes: Int = 0,
    val weeklyCompletion: List<CompletionDay> = emptyList(),
    val dimensions: List<GrowthDimension> = listOf(
        GrowthDimension("学习能力", 80),
        GrowthDimension("科学探索", 80),
        GrowthDimension("身体运动", 80),
        GrowthDimension("生活实践", 80),
        GrowthDimension("创意表达", 80)
    ),
    val career: CareerSnapshot = CareerSnapshot(),
    val footprint: FootprintSnapshot = FootprintSnapshot(),
    val access: PresenceSnapshot = PresenceSnapshot(),
    val completionPeriods: Map<String, CompletionPeriodSnapshot> = emptyMap()
)
