/*
 * Holds a live jump-rope snapshot as integer codes and maps the state, mode and battery codes to
 * display labels; any unlisted code falls to the default label.
 */
package com.draritro.yecircle

data class AndroidJumpRopeLive(
    val activityState: Int = 0,
    val mode: Int = 0,
    val setting: Int = 0,
    val count: Int = 0,
    val durationSeconds: Int = 0,
    val batteryLevel: Int = 0,
) {
    val stateTitle: String
        get() = when (activityState) {
            1 -> "正在跳绳"
            2 -> "已暂停"
            3 -> "本次已结束"
            else -> "未在跳绳"
        }

    val modeTitle: String
        get() = when (mode) {
            1 -> "倒计时"
            2 -> "倒数计数"
            else -> "自由跳"
        }

    /**
     * Battery is a bucket index 0–3; 4 or any other value shows the top range.
     */
    val batteryLabel: String
        get() = when (batteryLevel) {
            0 -> "0–5%"
            1 -> "6–25%"
            2 -> "26–50%"
            3 -> "51–75%"
            else -> "76–100%"
        }
}
