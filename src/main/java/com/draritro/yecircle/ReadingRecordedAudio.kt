/*
 * Holds finished WAV bytes together with their duration in milliseconds.
 */
package com.draritro.yecircle

data class ReadingRecordedAudio(val data: ByteArray, val durationMs: Int)
