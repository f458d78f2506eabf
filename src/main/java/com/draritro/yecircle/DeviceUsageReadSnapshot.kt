/*
 * Bundles application usage items with daily entries, and each list defaults to empty.
 */
package com.draritro.yecircle

data class DeviceUsageReadSnapshot(
    val applications: List<DeviceUsageItem> = emptyList(),
    val dailyApplications: List<DeviceUsageDay> = emptyList(),
)
