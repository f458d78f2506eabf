package com.draritro.yecircle

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A task counts as done when its own status says so, or when the detail of the same instance does,
 * or when that detail's progress (else state) reports completion; a round that ended without
 * passing (complete, passed false) is not done.
 */
fun taskIsCompleted(task: ChildTask, detail: TaskDetail?): Boolean {
    if (task.status == "completed" || task.status == "passed") return true
    // A detail that belongs to another instance is ignored, so a stale detail never marks this
    // task done.
    val current = detail?.takeIf { it.instanceId == task.id } ?: return false
    if (current.status == "completed" || current.status == "passed") return true
    // An empty progress object falls back to state. For example, progress {} with state
    // {"completed": true} counts as done.
    val progress = current.payload.obj("progress").takeIf { it.length() > 0 } ?: current.payload.obj("state")
    // passed defaults to true, so "complete" without a passed key counts as done.
    return progress.bool("completed") || (progress.bool("complete") && progress.optBoolean("passed", true))
}

/**
 * Done tasks are on time when completed no later than the timeout on the task's own date in the
 * given zone; an active session means in progress.
 */
fun taskExecutionStatus(task: ChildTask, detail: TaskDetail?, zone: TimeZone): TaskExecutionDisplayStatus {
    if (taskIsCompleted(task, detail)) {
        val completedAt = task.completedAt?.let { parseV4Instant(it) }
        // With a blank date or an unparsable time there is no timeout.
        val timeout = task.timeoutTime?.takeIf { task.date.isNotBlank() }?.let { time ->
            runCatching {
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = zone }.parse("${task.date} $time")?.time
            }.getOrNull()
        }
        // A missing or unparsable completion time or timeout makes the task count as on time.
        return if (completedAt != null && timeout != null && completedAt > timeout) {
            TaskExecutionDisplayStatus.LATE_COMPLETED
        } else {
            TaskExecutionDisplayStatus.ON_TIME_COMPLETED
        }
    }
    val session = detail?.takeIf { it.instanceId == task.id }?.session
    // Session id 0 means no session has been started yet.
    val active = session != null && session.int("id") > 0 && session.string("status") in setOf("active", "in_progress")
    return if (active || task.status == "in_progress") TaskExecutionDisplayStatus.IN_PROGRESS else TaskExecutionDisplayStatus.NOT_COMPLETED
}

private fun parseV4Instant(value: String): Long? = runCatching {
    java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli()
}.getOrNull()
