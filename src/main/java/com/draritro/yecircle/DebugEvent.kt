/*
 * Records one request and response exchange as strings, with error text left null by default.
 */
package com.draritro.yecircle

data class DebugEvent(
    val time: String,
    val method: String,
    val path: String,
    val status: String,
    val request: String,
    val response: String,
    val error: String? = null
)
