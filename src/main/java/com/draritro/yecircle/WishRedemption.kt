/*
 * Records one wish redemption with its points, the point totals before and after, and its time as
 * text.
 */
package com.draritro.yecircle

data class WishRedemption(
    val id: Int,
    val wishId: Int,
    val wishTitle: String,
    val description: String = "",
    val points: Double = 0.0,
    val previousPoints: Double = 0.0,
    val currentPoints: Double = 0.0,
    val redeemedAtLocal: String = "",
    val frequencyLabel: String = ""
)
