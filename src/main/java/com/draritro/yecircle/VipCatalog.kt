/*
 * Describes the VIP purchase offer; with all defaults it is disabled, priced in CNY, has no
 * products and uses manual domestic subscriptions.
 */
package com.draritro.yecircle

data class VipCatalog(
    val enabled: Boolean = false,
    val currency: String = "CNY",
    val products: List<VipProduct> = emptyList(),
    val accountToken: String = "",
    val termsUrl: String = "",
    val privacyUrl: String = "",
    val supportUrl: String = "",
    val domesticEnabled: Boolean = false,
    val domesticChannels: List<String> = emptyList(),
    val domesticSubscriptionMode: String = "manual"
)
