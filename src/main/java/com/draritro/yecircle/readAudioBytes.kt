/*
 * Reads a whole file into memory, returning null if reading throws.
 */
package com.draritro.yecircle

import java.io.File

private fun readAudioBytes(audioFile: File): ByteArray? {
    return runCatching { audioFile.readBytes() }.getOrNull()
}
