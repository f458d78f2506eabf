/*
 * Deletes the pending audio's file, keeping any thrown exception in the Result instead of
 * propagating it.
 */
package com.draritro.yecircle

internal fun deletePendingAudio(audio: PendingReadingAudio): Result<Boolean> = runCatching { audio.file.delete() }
