/*
 * Holds a device usage summary split into app, domain, category and day lists. Every field has a
 * default, so an instance can be built from only the fields supplied.
 */
package com.draritro.yecircle

data class DeviceUsageRemote(
    val reportCount: Int = 0,
    val totalActivitySeconds: Int = 0,
    val timezone: String = "",
    val lastCollectedAt: String? = null,
    val applications: List<DeviceUsageItem> = emptyList(),
    val webDomains: List<DeviceUsageItem> = emptyList(),
    val categories: List<DeviceUsageItem> = emptyList(),
    val days: List<DeviceUsageDay> = emptyList(),
) {
    /**
     * Uses hours-and-minutes only from 3600 seconds up, and drops the leftover seconds. For
     * example, 3725 gives 1小时2分 and 3599 gives 59分钟.
     */
    val totalMinutesLabel: String
        get() = if (totalActivitySeconds >= 3600) {
            "${totalActivitySeconds / 3600}小时${(totalActivitySeconds % 3600) / 60}分"
        } else {
            "${totalActivitySeconds / 60}分钟"
        }
}
