package com.draritro.yecircle

/** The tabs of a child's workspace; apiValue is the tab that /workspace takes. */
enum class WorkspaceTab(val apiValue: String, val title: String) {
    /**
     * apiValue strings are sent to /workspace, so renaming one changes the request.
     */
    TODAY("today", "今日"),
    TASKS("tasks", "任务计划"),
    FOOTPRINT("footprint", "足迹"),
    CAREER("career", "生涯"),
    SETTINGS("settings", "设置")
}
