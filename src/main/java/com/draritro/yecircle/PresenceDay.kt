/*
 * Per-date activity totals, each count defaulting to zero.
 */
package com.draritro.yecircle

data class PresenceDay(
    val date: String,
    val activeMinutes: Int = 0,
    val pageVisits: Int = 0,
    val activeSeconds: Int = 0,
    val sessionCount: Int = 0,
    val label: String = "",
)
