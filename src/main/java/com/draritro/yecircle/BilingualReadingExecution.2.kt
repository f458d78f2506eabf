package com.draritro.yecircle

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun getRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun getRecordingStartMs(recordingStartMs: MutableState<Long>): Long = recordingStartMs.value

private fun setRecordingStartMs(recordingStartMs: MutableState<Long>, value: Long) {
    recordingStartMs.value = value
}

private fun getSequenceCounter(sequenceCounter: MutableState<Int>): Int = sequenceCounter.value

private fun setSequenceCounter(sequenceCounter: MutableState<Int>, value: Int) {
    sequenceCounter.value = value
}

private fun getRecordingError(recordingError: MutableState<String>): String = recordingError.value

private fun getPermissionPending(permissionPending: MutableState<Boolean>): Boolean = permissionPending.value

private fun setPermissionPending(permissionPending: MutableState<Boolean>, value: Boolean) {
    permissionPending.value = value
}

private fun getLocalSegments(localSegments: MutableState<List<PendingReadingAudio>>): List<PendingReadingAudio> = localSegments.value

private fun getBatchSubmitting(batchSubmitting: MutableState<Boolean>): Boolean = batchSubmitting.value

private fun setBatchSubmitting(batchSubmitting: MutableState<Boolean>, value: Boolean) {
    batchSubmitting.value = value
}

private fun getTerminateAfterUpload(terminateAfterUpload: MutableState<Boolean>): Boolean = terminateAfterUpload.value

private fun setTerminateAfterUpload(terminateAfterUpload: MutableState<Boolean>, value: Boolean) {
    terminateAfterUpload.value = value
}

private fun getTerminationInFlight(terminationInFlight: MutableState<Boolean>): Boolean = terminationInFlight.value

private fun setTerminationInFlight(terminationInFlight: MutableState<Boolean>, value: Boolean) {
    terminationInFlight.value = value
}

private fun getPreparingExam(preparingExam: MutableState<Boolean>): Boolean = preparingExam.value

private fun setPreparingExam(preparingExam: MutableState<Boolean>, value: Boolean) {
    preparingExam.value = value
}

private fun beginRecording(
    status: String,
    readMs: Int,
    targetMs: Int,
    recorder: ReadingAudioRecorder,
    recording: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recordingError: MutableState<String>,
    recordingStartMs: MutableState<Long>,
    sequenceCounter: MutableState<Int>,
    permissionPending: MutableState<Boolean>
) {
    // The same guard as in startRecording is checked again, because when called from a permission
    // result the state may have changed while the system dialog was open.
    if (
        !getRecording(recording) &&
        !getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        status in setOf("ready", "recording")
    ) {
        // Once the reading target is reached, no new recording is started and the user is pointed
        // to the exam.
        if (readMs >= targetMs) {
            setRecordingError(recordingError, "目标时长已达到，请开始考试。")
            return
        }
        val started = recorder.start()
        setRecording(recording, started)
        // A start time of 0 marks that no recording is running; the sequence counter is reset with
        // every start attempt, successful or not.
        setRecordingStartMs(recordingStartMs, if (started) System.currentTimeMillis() else 0L)
        setSequenceCounter(sequenceCounter, 0)
        // The pending-permission flag is cleared only on success, so a failed open after a grant
        // leaves it as it was.
        if (started) setPermissionPending(permissionPending, false)
        setRecordingError(
            recordingError,
            if (started) "" else "已获得麦克风权限，但系统暂时无法打开麦克风。请关闭其他正在使用麦克风的应用后重试。"
        )
    }
}

private fun onPermissionResult(
    scope: CoroutineScope,
    status: String,
    readMs: Int,
    targetMs: Int,
    recorder: ReadingAudioRecorder,
    recording: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recordingError: MutableState<String>,
    recordingStartMs: MutableState<Long>,
    sequenceCounter: MutableState<Int>,
    permissionPending: MutableState<Boolean>,
    granted: Boolean
) {
    if (granted) {
        // Recording starts in a coroutine instead of inside the permission callback. The status
        // and durations used are the values captured when this callback was built.
        scope.launch {
            beginRecording(
                status = status,
                readMs = readMs,
                targetMs = targetMs,
                recorder = recorder,
                recording = recording,
                terminateAfterUpload = terminateAfterUpload,
                terminationInFlight = terminationInFlight,
                recordingError = recordingError,
                recordingStartMs = recordingStartMs,
                sequenceCounter = sequenceCounter,
                permissionPending = permissionPending
            )
        }
    } else {
        setRecordingError(recordingError, "需要麦克风权限才能完成中英文阅读，请在系统设置中允许叶小圈访问麦克风。")
    }
}

private fun startRecording(
    status: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recording: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    readMs: Int,
    targetMs: Int,
    recorder: ReadingAudioRecorder,
    recordingError: MutableState<String>,
    recordingStartMs: MutableState<Long>,
    sequenceCounter: MutableState<Int>,
    permissionPending: MutableState<Boolean>
) {
    if (
        !getRecording(recording) &&
        !getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        status in setOf("ready", "recording")
    ) {
        val permission = android.Manifest.permission.RECORD_AUDIO
        // Without the microphone permission, the system prompt is shown and recording continues in
        // onPermissionResult. With the permission, recording starts right away.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(permission)
        } else {
            beginRecording(
                status = status,
                readMs = readMs,
                targetMs = targetMs,
                recorder = recorder,
                recording = recording,
                terminateAfterUpload = terminateAfterUpload,
                terminationInFlight = terminationInFlight,
                recordingError = recordingError,
                recordingStartMs = recordingStartMs,
                sequenceCounter = sequenceCounter,
                permissionPending = permissionPending
            )
        }
    }
}

private fun resetLocalRecordings(localSegments: MutableState<List<PendingReadingAudio>>) {
    // Each file delete is wrapped on its own, so one failure does not stop the others; the list is
    // always emptied afterwards.
    getLocalSegments(localSegments).forEach { audio -> runCatching { audio.file.delete() } }
    setLocalSegments(localSegments, emptyList())
}

private fun finishTerminationIfReady(
    model: AppViewModel,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    batchSubmitting: MutableState<Boolean>,
    localSegments: MutableState<List<PendingReadingAudio>>
) {
    // Termination waits until recording has stopped and no batch is uploading, and runs only once
    // at a time.
    if (
        getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        !getRecording(recording) &&
        !getBatchSubmitting(batchSubmitting)
    ) {
        // The in-flight flag blocks a second abort while the first is still running. Both flags
        // are cleared only in the completion callback, after the local files are gone.
        setTerminationInFlight(terminationInFlight, true)
        model.abortBilingualReading() {
            resetLocalRecordings(localSegments)
            setTerminationInFlight(terminationInFlight, false)
            setTerminateAfterUpload(terminateAfterUpload, false)
        }
    }
}

private fun transcribePendingSegments(
    targetReached: Boolean,
    scope: CoroutineScope,
    batchSubmitting: MutableState<Boolean>,
    recordingError: MutableState<String>,
    model: AppViewModel,
    localSegments: MutableState<List<PendingReadingAudio>>,
    preparingExam: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    startExam: Boolean
) {
    // Only one batch runs at a time; a second call while submitting does nothing, without even
    // showing the target-time error.
    if (getBatchSubmitting(batchSubmitting)) return
    if (startExam && !targetReached) {
        setRecordingError(recordingError, "请先达到目标阅读时长，再开始考试。")
        return
    }
    // This is set before launching so that a repeated tap in the same frame is already rejected by
    // the check above.
    setBatchSubmitting(batchSubmitting, true)
    setRecordingError(recordingError, "")
    scope.launch {
        var failed = false
        // Each segment is uploaded and removed before the next is read, so a failure stops the
        // loop with that segment and all later ones still in the list and on disk for a retry.
        while (getLocalSegments(localSegments).isNotEmpty()) {
            val segment = getLocalSegments(localSegments).first()
            val wavBytes = withContext(Dispatchers.IO) { runCatching { segment.file.readBytes() }.getOrNull() }
            // Anything not larger than the 44-byte WAV header holds no audio.
            if (wavBytes == null || wavBytes.size <= 44) {
                setRecordingError(recordingError, "有录音暂存文件无法读取；文件已保留，请重试。")
                failed = true
                break
            }
            val success = transcribeBilingualReadingSegment(
                model = model,
                wavBytes = wavBytes,
                durationMs = segment.durationMs,
                sequenceNo = segment.sequenceNo
            )
            if (!success) {
                setRecordingError(recordingError, "第 ${segment.sequenceNo} 段尚未转写完成；录音已保留，可重试。")
                failed = true
                break
            }
            // The list is updated before the file is deleted; if the delete fails, the upload
            // still counts and the segment is not sent twice. Matching on the file rather than on
            // index drops only this segment, even if the list changed during the suspend.
            setLocalSegments(
                localSegments,
                getLocalSegments(localSegments).filterNot { it.file == segment.file }
            )
            withContext(Dispatchers.IO) { runCatching { segment.file.delete() } }
        }
        // Exam preparation runs only when every segment was transcribed and the caller asked to
        // start the exam; a partial upload leaves the reading open.
        if (!failed && startExam) {
            setPreparingExam(preparingExam, true)
            model.finishBilingualReadingAndWait()
            setPreparingExam(preparingExam, false)
        }
        // This is cleared before the termination check, because that check refuses to run while a
        // batch is submitting.
        setBatchSubmitting(batchSubmitting, false)
        // A termination asked for during the upload is carried out here once the batch is done.
        finishTerminationIfReady(model, terminateAfterUpload, terminationInFlight, recording, batchSubmitting, localSegments)
    }
}
