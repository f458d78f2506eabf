/*
 * Reads a pending audio file's bytes, giving null instead of throwing on any failure.
 */
package com.draritro.yecircle

internal fun readPendingAudioBytes(audio: PendingReadingAudio): ByteArray? = runCatching { audio.file.readBytes() }.getOrNull()
