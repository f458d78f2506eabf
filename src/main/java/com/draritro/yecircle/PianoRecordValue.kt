/*
 * Holds start, end and duration strings, a key count and an optional stability text.
 */
package com.draritro.yecircle

internal data class PianoRecordValue(
    val started: String,
    val ended: String,
    val duration: String,
    val keys: Int,
    val stability: String?
)
