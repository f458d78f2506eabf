/*
 * Bundles the settings, account, today and credit snapshots with loan totals and the loan list
 * into one immutable value. Every field has a default, so a no-argument call builds a complete
 * zeroed state.
 */
package com.draritro.yecircle

import java.util.Locale

data class FinanceSnapshot(
    val settings: FinanceSettingsSnapshot = FinanceSettingsSnapshot(),
    val accounts: AccountSnapshot = AccountSnapshot(),
    val today: FinanceTodaySnapshot = FinanceTodaySnapshot(),
    val credit: FinanceCreditSnapshot = FinanceCreditSnapshot(),
    val currentLoan: Double = 0.0,
    val cumulativeInterest: Double = 0.0,
    val activeLoanCount: Int = 0,
    val loans: List<LoanSnapshot> = emptyList()
) {
    val currentLoanLabel: String
        get() = String.format(Locale.US, "%.2f", currentLoan)

    val cumulativeInterestLabel: String
        get() = String.format(Locale.US, "%.2f", cumulativeInterest)

    /**
     * Shared default instance; since this is a data class, copy() builds changed states from it
     * without altering it.
     */
    companion object {
        val empty = FinanceSnapshot()
    }
}
