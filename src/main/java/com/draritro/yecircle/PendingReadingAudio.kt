/*
 * Pairs an audio file with its duration in milliseconds and a sequence number.
 */
package com.draritro.yecircle

import java.io.File

internal data class PendingReadingAudio(
    val file: File,
    val durationMs: Int,
    val sequenceNo: Int
)
