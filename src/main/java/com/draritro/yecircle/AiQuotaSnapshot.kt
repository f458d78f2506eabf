/*
 * Carries a user's daily AI call quota, minimum call spacing and VIP status; defaults describe a
 * regular tier with all 20 calls left.
 */
package com.draritro.yecircle

data class AiQuotaSnapshot(
    val tier: String = "regular",
    val isVip: Boolean = false,
    val vipExpiresAt: String? = null,
    val timezone: String = "America/Chicago",
    val localDate: String = "",
    val dailyLimit: Int = 20,
    val usedToday: Int = 0,
    val remainingToday: Int = 20,
    val minimumIntervalSeconds: Int = 30,
    val lastCallAtUtc: String? = null,
    val nextAllowedAtUtc: String? = null,
    val retryAfterSeconds: Int = 0
)
