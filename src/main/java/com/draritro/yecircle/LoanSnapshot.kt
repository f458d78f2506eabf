package com.draritro.yecircle

/**
 * status and createdAt stay raw strings; nothing here checks or parses them.
 */
data class LoanSnapshot(
    val id: Int,
    val principalAmount: Double,
    val remainingPrincipal: Double,
    val installmentCount: Int,
    val installmentsPaid: Int,
    val status: String,
    val dailyInterestRate: Double,
    val createdAt: String
)
