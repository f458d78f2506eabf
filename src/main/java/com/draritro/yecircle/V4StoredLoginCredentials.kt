/*
 * Saved sign-in fields, all defaulted, with phone as the last method.
 */
package com.draritro.yecircle

data class V4StoredLoginCredentials(
    val passwordAccount: String = "",
    val password: String = "",
    val phone: String = "",
    val lastMethod: String = "phone"
)
