/*
 * Pairs recorded audio bytes with their duration in milliseconds.
 */
package com.draritro.yecircle

data class PoetryRecordedAudio(
    val data: ByteArray,
    val durationMs: Int
)
