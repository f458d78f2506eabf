/*
 * Groups footprint figures in a data class where every field has a default, so FootprintSnapshot()
 * needs no arguments.
 */
package com.draritro.yecircle

/**
 * Minute and second totals are separate fields that nothing here keeps in step; activeHours
 * defaults to 24 zeros.
 */
data class FootprintSnapshot(
    val historicalOnlineMinutes: Int = 0,
    val averageDailyMinutes: Int = 0,
    val totalPageVisits: Int = 0,
    val todaySessions: Int = 0,
    val daily: List<PresenceDay> = emptyList(),
    val activeHours: List<Int> = List(24) { 0 },
    val deviceUsage: DeviceUsageRemote = DeviceUsageRemote(),
    val historicalOnlineSeconds: Int = 0,
    val averageDailySeconds: Int = 0,
    val online: PresenceOnlineSnapshot = PresenceOnlineSnapshot(),
    val pageDuration: List<PresencePageDuration> = emptyList(),
    val visitTimeline: List<PresenceVisit> = emptyList(),
    val timezone: String = "America/Chicago"
)
