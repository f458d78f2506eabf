/*
 * One VIP offer with display text and an integer fen price.
 */
package com.draritro.yecircle

data class VipProduct(
    val key: String = "",
    val type: String = "subscription",
    val title: String = "VIP 会员",
    val description: String = "",
    val priceCny: String = "¥—",
    val priceFen: Int = 0,
    val domesticAvailable: Boolean = false
) {
    /**
     * True only for the exact type "subscription", which is the default.
     */
    val isSubscription: Boolean get() = type == "subscription"
}
