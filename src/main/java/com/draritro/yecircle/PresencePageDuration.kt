/*
 * Holds one page's visit count and time spent, in seconds and minutes.
 */
package com.draritro.yecircle

data class PresencePageDuration(
    val page: String,
    val visitCount: Int,
    val totalSeconds: Int,
    val totalMinutes: Int,
)
