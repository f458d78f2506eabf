/*
 * Holds one app's usage totals and turns its active seconds into a Chinese hours-and-minutes
 * label.
 */
package com.draritro.yecircle

data class DeviceUsageItem(
    val identifier: String,
    val displayName: String,
    val activitySeconds: Int,
    val pickups: Int = 0,
    val notifications: Int = 0,
    val kind: String = "application",
) {
    /**
     * Leftover seconds are dropped, so 3725 gives 1小时2分 and 3599 gives 59分钟.
     */
    val minutesLabel: String
        get() = if (activitySeconds >= 3600) {
            "${activitySeconds / 3600}小时${(activitySeconds % 3600) / 60}分"
        } else {
            "${activitySeconds / 60}分钟"
        }
}
