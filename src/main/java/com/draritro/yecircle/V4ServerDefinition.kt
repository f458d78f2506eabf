/*
 * Immutable record of a server's id, name, region and URLs; status defaults to "available".
 */
package com.draritro.yecircle

data class V4ServerDefinition(
    val id: String,
    val name: String,
    val region: String,
    val apiBaseUrl: String,
    val serverInfoUrl: String,
    val status: String = "available",
    val independentData: Boolean = true
)
