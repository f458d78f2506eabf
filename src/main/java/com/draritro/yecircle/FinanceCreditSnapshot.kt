/*
 * Immutable credit figures with defaults, plus dot-decimal, two-place text for the limit and the
 * available amount.
 */
package com.draritro.yecircle

import java.util.Locale

data class FinanceCreditSnapshot(
    val limit: Double = 0.0,
    val ratio: Double = 20.0,
    val historicalPositivePoints: Double = 0.0,
    val used: Double = 0.0,
    val available: Double = 0.0
) {
    /**
     * Locale.US keeps the separator a dot, so 1234.5 renders "1234.50".
     */
    val limitLabel: String
        get() = String.format(Locale.US, "%.2f", limit)

    val availableLabel: String
        get() = String.format(Locale.US, "%.2f", available)
}
