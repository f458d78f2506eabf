/*
 * Immutable figures for one day, each with a display label.
 */
package com.draritro.yecircle

import java.util.Locale

data class FinanceTodaySnapshot(
    val date: String = "",
    val positivePoints: Double = 0.0,
    val savingsInterest: Double = 0.0,
    val loanInterest: Double = 0.0,
    val loanPrincipal: Double = 0.0,
    val interestSettlementDate: String? = null
) {
    /**
     * Unlike the other labels, this uses AccountSnapshot.number rather than fixed two-decimal
     * formatting.
     */
    val positivePointsLabel: String
        get() = AccountSnapshot.number(positivePoints)

    val savingsInterestLabel: String
        get() = String.format(Locale.US, "%.2f", savingsInterest)

    val loanInterestLabel: String
        get() = String.format(Locale.US, "%.2f", loanInterest)
}
