/*
 * Wraps `retryRecording` on the given app and last-audio holders into a no-argument callback.
 */
package com.draritro.yecircle

internal fun retryRecordingAction(
    app: AppViewModel,
    lastAudio: androidx.compose.runtime.MutableState<PoetryRecordedAudio?>,
    lastAudioQuestionID: androidx.compose.runtime.MutableState<Int?>
): () -> Unit = {
    retryRecording(app, lastAudio, lastAudioQuestionID)
}
