/*
 * Records one page visit: the page before it, entry and exit times as strings, and the duration.
 */
package com.draritro.yecircle

/**
 * Each visit also keeps its session key, end reason, platform and app version.
 */
data class PresenceVisit(
    val id: Int,
    val sessionKey: String,
    val previousPage: String,
    val page: String,
    val enteredAtLocal: String,
    val leftAtLocal: String,
    val durationSeconds: Int,
    val endReason: String,
    val platform: String,
    val appVersion: String,
)
