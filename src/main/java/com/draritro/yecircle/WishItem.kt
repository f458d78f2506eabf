/*
 * Holds one wish with its point target, redemption frequency and per-period counts; the defaults
 * describe an active, once-daily wish.
 */
package com.draritro.yecircle

data class WishItem(
    val id: Int,
    val title: String,
    val description: String = "",
    val targetPoints: Double = 0.0,
    val frequencyUnit: String = "daily",
    val frequencyCount: Int = 1,
    val periodRedeemedCount: Int = 0,
    val periodRemainingCount: Int = 0,
    val canRedeem: Boolean = false,
    val status: String = "active",
    val selected: Boolean = false
) {
    /**
     * Any unit besides weekly or monthly, unknown ones included, gets the daily wording, so
     * monthly with count 2 reads as twice per month.
     */
    val frequencyLabel: String
        get() = when (frequencyUnit) {
            "weekly" -> "每周${frequencyCount}次"
            "monthly" -> "每月${frequencyCount}次"
            else -> "每天${frequencyCount}次"
        }
}
