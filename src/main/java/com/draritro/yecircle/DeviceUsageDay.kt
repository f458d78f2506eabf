/*
 * Holds one day's per-application usage, its total activity seconds and deduction details, and
 * derives a display duration.
 */
package com.draritro.yecircle

data class DeviceUsageDay(
    val date: String,
    val applications: List<DeviceUsageItem> = emptyList(),
    val totalActivitySeconds: Int = 0,
    val weekday: String = "",
    val day: String = "",
    val isToday: Boolean = false,
    val deductionStatus: String = "",
    val deductionPoints: Int = 0,
    val dailyTotalSeconds: Int = 0,
    val dailyLimitSeconds: Int = 0,
    val deductionCreatedAt: String? = null
) {
    /**
     * From 3600 seconds up it shows hours and minutes, so 3725 gives 1小时2分; below that it shows
     * whole minutes, with negatives clamped to 0分钟.
     */
    val totalMinutesLabel: String
        get() = if (totalActivitySeconds >= 60 * 60) {
            "${totalActivitySeconds / 3600}小时${(totalActivitySeconds % 3600) / 60}分"
        } else "${(totalActivitySeconds.coerceAtLeast(0) / 60)}分钟"
}
