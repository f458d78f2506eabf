/*
 * Holds one task plan's schedule, timing, point and piano account settings.
 */
package com.draritro.yecircle

import org.json.JSONObject

/**
 * When omitted, the weekday and month-day lists start empty, the completion cap starts at one, and
 * both JSON fields start as new empty objects.
 */
data class TaskPlan(
    val id: Int,
    val name: String,
    val builtinKind: String,
    val icon: String,
    val category: String,
    val cycle: String,
    val startDate: String,
    val startTime: String,
    val timeoutTime: String,
    val weekdays: List<Int> = emptyList(),
    val monthDays: List<Int> = emptyList(),
    val onTimePoints: Int,
    val latePoints: Int,
    val missedPoints: Int,
    val maxCompletions: Int = 1,
    val config: JSONObject = JSONObject(),
    val pianoAccount: JSONObject = JSONObject(),
)
