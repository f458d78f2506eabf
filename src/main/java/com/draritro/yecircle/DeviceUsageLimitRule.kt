/*
 * Describes a child's daily usage limit and its points penalty, which apps count under the
 * selection mode, and the latest deduction.
 */
package com.draritro.yecircle

/**
 * Every field has a default, so a bare instance is disabled, has zero limits and uses exclude
 * mode.
 */
data class DeviceUsageLimitRule(
    val id: Int = 0,
    val childId: Int = 0,
    val enabled: Boolean = false,
    val dailyLimitMinutes: Int = 0,
    val dailyLimitSeconds: Int = 0,
    val deductionPoints: Int = 0,
    val version: Int = 0,
    val effectiveAt: String? = null,
    val updatedAt: String? = null,
    val appSelectionMode: String = "exclude",
    val apps: List<DeviceUsageRuleApp> = emptyList(),
    val excludedApps: List<DeviceUsageRuleApp> = emptyList(),
    val availableApps: List<DeviceUsageRuleApp> = emptyList(),
    val lastDeduction: DeviceUsageLimitDeduction? = null,
)
