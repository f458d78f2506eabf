/*
 * Holds how many children an account may bind, how many are bound and free, and the display labels
 * for that limit.
 */
package com.draritro.yecircle

data class ChildBindingQuota(
    val tier: String = "regular",
    val isVip: Boolean = false,
    val childBindLimit: Int? = 1,
    val boundChildCount: Int = 0,
    val remainingChildSlots: Int? = 1,
    val unlimited: Boolean = false,
    val label: String = "普通账户 · 1 个名额"
) {
    /**
     * Unlimited shows "无限"; otherwise the numeric limit is shown, and a null limit shows "0".
     */
    val limitLabel: String
        get() = if (unlimited) "无限" else (childBindLimit ?: 0).toString()
}
