/*
 * Holds one push message record and turns its raw event type and status codes into display labels.
 */
package com.draritro.yecircle

data class PushMessageItem(
    val id: Int,
    val childName: String,
    val eventType: String,
    val title: String,
    val body: String,
    val status: String,
    val createdAtUtc: String,
    val sentAtUtc: String? = null,
    val lastError: String = "",
    val isRead: Boolean = false
) {
    /**
     * Several event codes share one label (both other-app codes, deposit and withdraw, both VIP
     * codes), and any code not listed falls back to the generic system label.
     */
    val eventLabel: String
        get() = when (eventType) {
            "child_online" -> "孩子上线"
            "child_offline" -> "孩子离线"
            "yecircle_online_60m" -> "叶小圈使用"
            "other_apps_30m", "other_apps_60m" -> "其他 App 使用"
            "task_completed" -> "任务完成"
            "savings_deposit", "savings_withdraw" -> "成长储蓄"
            "loan_created" -> "贷款提醒"
            "vip_expiring", "vip_expired" -> "VIP 状态"
            else -> "系统通知"
        }

    /**
     * Only three status codes are matched; any other value shows as the pending label.
     */
    val statusLabel: String
        get() = when (status) {
            "sent" -> "已发送"
            "processing" -> "发送中"
            "failed" -> "发送失败"
            else -> "待发送"
        }
}
