package com.draritro.yecircle

/** The workspace's settings tab: start date, sleep period, device-usage rule and finance. */
data class WorkspaceSettings(
    val effectiveStartDate: String = "",
    val sleepPeriod: ChildSleepPeriod = ChildSleepPeriod(),
    val deviceUsageRule: DeviceUsageLimitRule = DeviceUsageLimitRule(),
    val financialSettings: FinanceSettingsSnapshot = FinanceSettingsSnapshot()
)
