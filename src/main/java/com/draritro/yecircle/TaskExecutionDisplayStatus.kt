/*
 * Pairs each task display status with a shown label and a completion flag, true only for the two
 * completed entries.
 */
package com.draritro.yecircle

enum class TaskExecutionDisplayStatus(
    val label: String,
    val isCompleted: Boolean,
) {
    ON_TIME_COMPLETED("按时完成", true),
    LATE_COMPLETED("超时完成", true),
    IN_PROGRESS("进行中", false),
    NOT_COMPLETED("未完成", false),
}
