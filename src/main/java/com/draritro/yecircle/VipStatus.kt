/*
 * VIP membership state, defaulting to a regular non-VIP account with no expiry.
 */
package com.draritro.yecircle

data class VipStatus(
    val isVip: Boolean = false,
    val tier: String = "regular",
    val source: String = "none",
    val expiresAt: String? = null,
    val autoRenewing: Boolean = false
) {
    /**
     * Unlisted sources, including the default "none", get the not-activated label.
     */
    val sourceLabel: String get() = when (source) {
        "admin" -> "后台设置"
        "self" -> "当前家长账号已开通"
        "manager_parent" -> "已继承管理员家长 VIP"
        else -> "尚未开通 VIP"
    }
}
