/*
 * Declares the fixed list of push alert kinds a parent can toggle, each with a key, a Chinese
 * title and a Chinese description. It also builds the default map that turns every one of them on.
 */
package com.draritro.yecircle

/**
 * Keys must stay unique, because the default map is built from them and a repeated key would
 * collapse into one entry.
 */
val parentPushPreferenceDefinitions = listOf(
    PushPreferenceDefinition("child_online", "孩子上线", "孩子进入叶小圈时提醒"),
    PushPreferenceDefinition("child_offline", "孩子离线", "孩子离开叶小圈时提醒"),
    PushPreferenceDefinition("task_completed", "任务完成并得分", "孩子完成任务并获得分数时提醒"),
    PushPreferenceDefinition("savings_deposit", "存入成长储蓄", "孩子存钱时提醒"),
    PushPreferenceDefinition("savings_withdraw", "取出成长储蓄", "孩子取钱时提醒"),
    PushPreferenceDefinition("loan_created", "孩子贷款", "孩子申请贷款时提醒"),
    PushPreferenceDefinition("other_apps_30m", "其他 App 超过 30 分钟", "孩子今日其他 App 使用超过 30 分钟时提醒"),
    PushPreferenceDefinition("other_apps_60m", "其他 App 超过 60 分钟", "孩子今日其他 App 使用超过 60 分钟时提醒"),
    PushPreferenceDefinition("yecircle_online_60m", "叶小圈在线超过 60 分钟", "孩子今日叶小圈在线超过 60 分钟时提醒"),
    PushPreferenceDefinition("vip_expiring", "VIP 即将到期", "VIP 进入到期提醒窗口时提醒"),
    PushPreferenceDefinition("vip_expired", "VIP 已到期", "VIP 到期后提醒")
)

/**
 * Every key maps to true, so a parent who has never changed a setting gets all eleven alerts.
 */
internal val defaultParentPushPreferences = parentPushPreferenceDefinitions.associate { it.key to true }
