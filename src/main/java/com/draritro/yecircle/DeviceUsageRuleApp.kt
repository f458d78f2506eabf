/*
 * One app entry for usage rules, with activity seconds defaulting to zero.
 */
package com.draritro.yecircle

data class DeviceUsageRuleApp(
    val identifier: String,
    val displayName: String,
    val activitySeconds: Int = 0,
    val lastSeenAt: String? = null,
)
