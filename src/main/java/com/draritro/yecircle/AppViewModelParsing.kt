/*
 * Converts org.json objects into TaskPlan and ChildTask models. Each of the two extension
 * functions reads its keys through the string, int, obj and array helpers, often passing a second
 * argument for the value to use. asTask also draws most of its display fields from a nested
 * snapshot object.
 */
package com.draritro.yecircle

import org.json.JSONObject

fun JSONObject.asPlan(): TaskPlan {
    val schedule = obj("schedule")
    // Elements are read by index with optInt, so a non-numeric entry in weekdays or month_days
    // becomes 0 instead of failing.
    val weekdays = schedule.array("weekdays")
    val monthDays = schedule.array("month_days")
    return TaskPlan(
        id = int("id"),
        name = string("name", "任务"),
        builtinKind = string("builtin_kind"),
        icon = string("icon", "任"),
        category = string("category", "—"),
        cycle = string("cycle", "daily"),
        startDate = string("start_date"),
        startTime = string("start_time", "08:00"),
        timeoutTime = string("timeout_time", "20:00"),
        weekdays = (0 until weekdays.length()).map { weekdays.optInt(it) },
        monthDays = (0 until monthDays.length()).map { monthDays.optInt(it) },
        onTimePoints = int("on_time_points", 3),
        latePoints = int("late_points", 1),
        missedPoints = int("missed_points", -2),
        maxCompletions = int("max_completions", 1),
        config = obj("config"),
        pianoAccount = obj("piano_account")
    )
}

fun JSONObject.asTask(): ChildTask {
    // Display fields come from snapshot, while date, status and awarded points come from the task
    // object itself.
    val snapshot = obj("snapshot")
    val name = snapshot.string("name", "任务")
    // Each condition renders as metric, operator and value, and the conditions are joined with " ·
    // ". An empty list yields an empty string, which the condition field replaces with its unset
    // text.
    val conditions = snapshot.array("conditions").objects().joinToString(" · ") {
        "${it.string("metric")} ${it.string("operator", ">=")} ${it.string("value")}"
    }
    // The point fields pass the snapshot's value as the second argument to the task-level int
    // call. successCount is null only when success_count is absent.
    return ChildTask(
        id = int("id"),
        icon = snapshot.string("icon", name.take(1)),
        title = name,
        builtinKind = snapshot.string("builtin_kind"),
        category = snapshot.string("category", "内置任务流程"),
        condition = conditions.ifEmpty { "完成条件未设置" },
        date = string("task_date"),
        status = string("status", "not_started"),
        points = int("points_awarded"),
        onTimePoints = int("on_time_points", snapshot.int("on_time_points", 3)),
        latePoints = int("late_points", snapshot.int("late_points", 1)),
        missedPoints = int("missed_points", snapshot.int("missed_points", -2)),
        successCount = if (has("success_count")) int("success_count") else null,
        timeoutTime = snapshot.string("timeout_time").takeIf { it.isNotBlank() },
        completedAt = string("completed_at").takeIf { it.isNotBlank() }
    )
}
