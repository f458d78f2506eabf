/*
 * Immutable finance rate settings with defaults, whose labels wrap each daily rate in a fixed
 * caption and a percent sign.
 */
package com.draritro.yecircle

import java.util.Locale

data class FinanceSettingsSnapshot(
    val savingsDailyRate: Double = 1.0,
    val creditLimitRatio: Double = 20.0,
    val loanInterestMultiplier: Double = 120.0,
    val loanDailyRate: Double = 1.2
) {
    /**
     * With the default rate of 1.0, this yields "日息 1.00%".
     */
    val savingsRateLabel: String
        get() = "日息 ${String.format(Locale.US, "%.2f", savingsDailyRate)}%"

    val loanRateLabel: String
        get() = "日息 ${String.format(Locale.US, "%.2f", loanDailyRate)}%"
}
