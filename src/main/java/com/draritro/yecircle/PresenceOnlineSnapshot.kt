/*
 * Holds one presence snapshot: online flag, current and previous page, local session and heartbeat
 * times, and running durations; defaults describe an offline state with no session.
 */
package com.draritro.yecircle

data class PresenceOnlineSnapshot(
    val online: Boolean = false,
    val status: String = "offline",
    val timezone: String = "America/Chicago",
    val page: String = "",
    val previousPage: String = "",
    val sessionStartedAtLocal: String? = null,
    val enteredAtLocal: String? = null,
    val lastHeartbeatAtLocal: String? = null,
    val endedAtLocal: String? = null,
    val endReason: String = "",
    val currentDurationSeconds: Int = 0,
    val currentPageDurationSeconds: Int = 0,
    val platform: String = "",
    val appVersion: String = "",
)
