package com.draritro.yecircle

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Ends the current take. It validates the audio, saves it to a file, queues it for transcription
 * and may start the next take. Every early return still calls finishTerminationIfReady, so a
 * pending termination is never left waiting on a take that was discarded.
 */
private fun stopRecording(
    recorder: ReadingAudioRecorder,
    uploadedSegments: List<JSONObject>,
    audioDir: File,
    requiredSegmentCount: Int,
    recordedSegmentCount: Int,
    scope: CoroutineScope,
    totalSegmentCount: Int,
    recording: MutableState<Boolean>,
    app: AppViewModel,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    pendingAudioSegments: MutableState<List<PendingReadingAudio>>,
    elapsedMs: MutableState<Long>,
    pendingSegments: MutableState<Int>,
    recordingError: MutableState<String>,
    targetReached: Boolean,
    isPreparingExam: MutableState<Boolean>,
    readingText: String,
    startSegment: Int,
    terminationRequested: MutableState<Boolean>,
    autoRestartNext: Boolean,
) {
    if (!isRecording(recording)) {
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    // Recording state is cleared before recorder.stop(), so a second stop request that arrives
    // meanwhile takes the not-recording branch and cannot stop the recorder twice.
    setRecording(recording, false)
    setElapsedMs(elapsedMs, 0L)
    setPendingSegments(pendingSegments, 0)
    val stopped = recorder.stop()
    // A WAV with no more than its 44-byte header carries no audio.
    if (stopped.data.size <= 44 || stopped.durationMs <= 0) {
        setRecordingError(recordingError, "本段没有采集到有效录音，请重新朗读后再试。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    // Takes shorter than 10 seconds are dropped and never sent for transcription. A 9_999 ms take
    // is rejected, and a 10_000 ms take is kept.
    if (stopped.durationMs < 10_000) {
        setRecordingError(recordingError, "本段录音少于 10 秒，未上传 AI；请至少录音 10 秒后再暂停。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }

    // The error is cleared only after the take has passed both length checks.
    setRecordingError(recordingError, "")
    // The next sequence number follows both the uploaded and the locally queued segments.
    val nextSegmentNo = maxOf(
        uploadedSegments.maxOfOrNull { it.int("sequence_no") } ?: 0,
        localSegments(pendingAudioSegments).maxOfOrNull { it.sequenceNo } ?: 0,
    ) + 1
    // The random UUID keeps file names unique even when two takes get the same sequence number and
    // duration.
    val audioFile = File(
        audioDir,
        "segment-$nextSegmentNo-${stopped.durationMs}-${UUID.randomUUID()}.wav",
    )
    val persisted = runCatching {
        audioFile.writeBytes(stopped.data)
    }
    // If the write fails, nothing is queued, so the pending list never points at a file that was
    // not written.
    if (persisted.isFailure) {
        setRecordingError(recordingError, "本段录音暂存失败，请重新朗读。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    setLocalSegments(
        pendingAudioSegments,
        localSegments(pendingAudioSegments) + PendingReadingAudio(audioFile, stopped.durationMs, nextSegmentNo),
    )
    // Counts how many segments are done for the auto-restart check; the larger of the two counts
    // wins, so a stale value in either one cannot restart past the total.
    val completedSegmentCount = maxOf(requiredSegmentCount, recordedSegmentCount)
    // Transcription runs in the background, so the next take can start before this one's upload
    // finishes.
    scope.launch {
        transcribePendingSegments(
            targetReached,
            scope,
            isSubmitting,
            recordingError,
            app,
            pendingAudioSegments,
            isPreparingExam,
            terminateAfterUpload,
            terminationInFlight,
            recording,
            false,
        )
    }
    // The checks below are done in order: no auto-restart requested, termination pending, or all
    // segments done each stop a new take from starting.
    if (!autoRestartNext) {
        return
    }
    if (isTerminateAfterUpload(terminateAfterUpload)) {
        return
    }
    if (completedSegmentCount >= totalSegmentCount) {
        return
    }
    beginRecording(
        readingText,
        startSegment,
        totalSegmentCount,
        recorder,
        recording,
        terminateAfterUpload,
        terminationInFlight,
        recordingError,
        elapsedMs,
        pendingSegments,
        terminationRequested,
    )
    return
}

/**
 * Ends the reading session. Both termination flags are set before stopping, so stopRecording and
 * the upload path can see that termination is pending.
 */
private fun terminateReading(
    terminationRequested: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recorder: ReadingAudioRecorder,
    uploadedSegments: List<JSONObject>,
    audioDir: File,
    requiredSegmentCount: Int,
    recordedSegmentCount: Int,
    scope: CoroutineScope,
    totalSegmentCount: Int,
    app: AppViewModel,
    terminationInFlight: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    pendingAudioSegments: MutableState<List<PendingReadingAudio>>,
    elapsedMs: MutableState<Long>,
    pendingSegments: MutableState<Int>,
    recordingError: MutableState<String>,
    targetReached: Boolean,
    isPreparingExam: MutableState<Boolean>,
    readingText: String,
    startSegment: Int,
) {
    setTerminationRequested(terminationRequested, true)
    setTerminateAfterUpload(terminateAfterUpload, true)
    if (isRecording(recording)) {
        // autoRestartNext is false here, so stopping for termination never starts another take.
        stopRecording(
            recorder = recorder,
            uploadedSegments = uploadedSegments,
            audioDir = audioDir,
            requiredSegmentCount = requiredSegmentCount,
            recordedSegmentCount = recordedSegmentCount,
            scope = scope,
            totalSegmentCount = totalSegmentCount,
            recording = recording,
            app = app,
            terminateAfterUpload = terminateAfterUpload,
            terminationInFlight = terminationInFlight,
            isSubmitting = isSubmitting,
            pendingAudioSegments = pendingAudioSegments,
            elapsedMs = elapsedMs,
            pendingSegments = pendingSegments,
            recordingError = recordingError,
            targetReached = targetReached,
            isPreparingExam = isPreparingExam,
            readingText = readingText,
            startSegment = startSegment,
            terminationRequested = terminationRequested,
            autoRestartNext = false,
        )
        return
    }
    // When nothing is recording, termination can finish once the pending uploads are done.
    finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
}

// Stops the current take when the screen goes to the background while recording.
private fun DisposableEffectScope.registerStopObserver(
    lifecycleOwner: LifecycleOwner,
    recorder: ReadingAudioRecorder,
    stopCurrentSegment: State<() -> Unit>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP && recorder.isRecording()) {
            // The recorder is checked before stopping, so an ON_STOP event with no active take
            // does nothing.
            onStopAction(stopCurrentSegment).invoke()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The stop action also runs on dispose, so a take still recording when the effect leaves
        // composition is ended and handled like a normal stop.
        onStopAction(stopCurrentSegment).invoke()
    }
}
