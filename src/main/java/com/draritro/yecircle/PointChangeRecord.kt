/*
 * Holds one point-balance change and derives display text from it: a signed amount, a
 * before-to-after balance and a title picked by reason code.
 */
package com.draritro.yecircle

import kotlin.math.abs

data class PointChangeRecord(
    val id: Int,
    val amount: Double,
    val balanceBefore: Double,
    val balanceAfter: Double,
    val reason: String,
    val referenceType: String,
    val referenceId: Int? = null,
    val createdByMemberId: Int? = null,
    val createdAt: String = "—",
) {
    val isManualAdjustment: Boolean get() = reason == "parent_points_adjustment"

    val amountLabel: String get() {
        // Zero gets "+"; for -5.0 the label is "-" plus AccountSnapshot.number(5.0), so only the
        // magnitude is formatted.
        val sign = if (amount >= 0) "+" else "-"
        return sign + AccountSnapshot.number(if (amount >= 0) amount else abs(amount))
    }

    val balanceLabel: String get() = "${AccountSnapshot.number(balanceBefore)} → ${AccountSnapshot.number(balanceAfter)}"

    /**
     * Unknown reasons get a generic title; only task_completion also checks the sign of amount.
     */
    val activityTitle: String get() = when (reason) {
        "task_completion" -> if (amount < 0) "任务完成扣分" else "任务完成得分"
        "task_missed_penalty" -> "任务未完成扣分"
        "device_usage_over_limit" -> "手机使用超时扣分"
        "wish_redemption" -> "愿望兑换扣分"
        "loan_disbursement" -> "信用贷款到账"
        "loan_daily_repayment" -> "贷款还款"
        "parent_points_adjustment" -> "家长积分调整"
        "savings_transfer_deposit" -> "存入成长储蓄"
        "savings_transfer_withdraw" -> "取出到可用积分"
        else -> "积分变更"
    }
}
