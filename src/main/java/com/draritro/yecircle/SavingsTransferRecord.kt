package com.draritro.yecircle

/** A move between points and savings; direction is "deposit" or "withdraw". */
data class SavingsTransferRecord(
    val id: Int,
    val direction: String,
    val amount: Double,
    val previousPoints: Double,
    val previousSavings: Double,
    val currentPoints: Double,
    val currentSavings: Double,
    val changedAt: String
)
