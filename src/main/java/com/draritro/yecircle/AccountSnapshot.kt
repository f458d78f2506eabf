/*
 * Formats balance figures for display; points and earned drop decimals when whole, savings always
 * shows two.
 */
package com.draritro.yecircle

import java.util.Locale

data class AccountSnapshot(
    val points: Double = 0.0,
    val savings: Double = 0.0,
    val earned: Double = 0.0
) {
    val pointsLabel: String get() = number(points)
    val savingsLabel: String get() = "%.2f".format(Locale.US, savings)
    val earnedLabel: String get() = number(earned)

    companion object {
        fun number(value: Double): String {
            // E.g. 5.0 gives "5", 2.5 gives "2.50".
            return if (value % 1.0 == 0.0) value.toInt().toString() else "%.2f".format(Locale.US, value)
        }
    }
}
