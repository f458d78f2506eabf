package com.draritro.yecircle

/**
 * Any read error gives null, so null cannot be told apart from a missing file.
 */
fun readPendingAudioBytes(audio: PendingReadingAudio): ByteArray? = runCatching { audio.file.readBytes() }.getOrNull()
