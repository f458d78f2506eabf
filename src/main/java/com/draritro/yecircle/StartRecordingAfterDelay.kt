/*
 * Waits 120 ms, then passes the phase, durations, recorder and all state holders unchanged to
 * beginRecording.
 */
package com.draritro.yecircle

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * If the calling coroutine is cancelled during the delay, beginRecording is never reached.
 */
suspend fun startRecordingAfterDelay(
    phase: String,
    displayedRecordedDurationMs: Int,
    targetDurationMs: Int,
    recorder: ReadingAudioRecorder,
    recording: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recordingError: MutableState<String>,
    recordingStartedAtMs: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
    paused: MutableState<Boolean>,
) {
    // Short pause after the permission result before recording starts
    delay(120)
    // Arguments are positional, and several share Int or MutableState<Boolean> types, so a
    // reordered parameter list would still compile.
    beginRecording(
        phase,
        displayedRecordedDurationMs,
        targetDurationMs,
        recorder,
        recording,
        terminateAfterUpload,
        terminationInFlight,
        recordingError,
        recordingStartedAtMs,
        recordingSeconds,
        paused,
    )
}
