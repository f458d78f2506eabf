/*
 * Runs one bilingual reading round on screen: it records the reader in timed takes, keeps each
 * take as a WAV file in the draft directory, sends the files one at a time for transcription, and
 * then either starts the exam or ends the round. The composable owns all round state as remembered
 * MutableState holders and hands them to top-level functions, which read and write them through
 * small accessors. A take moves through startRecording (or the permission callback),
 * beginRecording, the chunk timer and stopRecording, which saves the file and starts
 * transcribePendingSegments. Ending the round sets terminateAfterUpload first;
 * finishTerminationIfReady then aborts only once no take is running and no batch is uploading. The
 * rest of the file draws the progress, recorder, quiz, completion and segment cards from the
 * server payload.
 */
package com.draritro.yecircle

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.TimeZone
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import java.util.UUID
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.ColumnScope
import android.net.Uri

/**
 * Ten seconds in milliseconds, the same value as the 10_000 threshold that stopRecording applies
 * to each take.
 */
private const val MinimumReadingSegmentDurationMs = 10_000

/**
 * Server fields are read from detail.payload on every recomposition, while round state survives
 * recomposition and is keyed on detail.instanceId, so opening another task instance starts from
 * fresh flags.
 */
@Composable
fun BilingualReadingExecution(app: AppViewModel, detail: TaskDetail) {
    val context = LocalContext.current
    val session = detail.payload.obj("session")
    val sessionId = session.int("id")
    // Keyed on both instance and session, so each session gets its own no-backup folder; mkdirs
    // runs once per key and is harmless when the folder already exists.
    val draftDirectory = remember(detail.instanceId, sessionId) {
        File(
            context.noBackupFilesDir,
            "task-audio/${detail.instanceId}/$sessionId/reading"
        ).also { it.mkdirs() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // One recorder per task instance; both the chunk timer and the lifecycle observer check its
    // isRecording flag, not the recording state.
    val recorder = remember(detail.instanceId) { ReadingAudioRecorder() }
    val recording = remember(detail.instanceId) { mutableStateOf(false) }
    // Holds 0 while idle; beginRecording sets the wall-clock start and the chunk timer measures
    // elapsed seconds from it.
    val recordingStartedAtMs = remember(detail.instanceId) { mutableStateOf(0L) }
    val recordingSeconds = remember(detail.instanceId) { mutableStateOf(0) }
    val recordingError = remember(detail.instanceId) { mutableStateOf("") }
    val paused = remember(detail.instanceId) { mutableStateOf(false) }
    // Recordings that are still on the device, restored from the draft directory.
    val localSegments = remember(detail.instanceId, sessionId) {
        // Files of 44 bytes or less hold only a WAV header and are skipped. The survivors become
        // the upload queue again after a restart, so takes that were saved but never transcribed
        // are not lost.
        mutableStateOf(
                draftDirectory.listFiles()
                    .orEmpty()
                    .filter { it.extension == "wav" && it.length() > 44L }
                    .sortedBy { it.name }
                    .mapIndexedNotNull { index, file ->
                        val parts = file.name.split("-")
                        // Example: "segment-3-30000-<uuid>.wav" splits into segment, 3, 30000,
                        // <uuid>.wav, giving sequence 3 and 30000 ms; names without the segment
                        // prefix get their list position plus one as sequence.
                        val segmentKeyed = parts.firstOrNull() == "segment"
                        // Names from stopRecording read "segment-<seq>-<durationMs>-<id>.wav",
                        // which puts the duration at index 2. Other names are read with the
                        // duration at index 1. A file whose duration does not parse is dropped.
                        val durationMs = parts.getOrNull(if (segmentKeyed) 2 else 1)?.toIntOrNull()
                            ?: return@mapIndexedNotNull null
                        PendingReadingAudio(
                            file = file,
                            durationMs = durationMs,
                            sequenceNo = if (segmentKeyed) parts.getOrNull(1)?.toIntOrNull() ?: index + 1 else index + 1
                        )
                    }
        )
    }
    // True while a transcription batch runs; transcribePendingSegments returns early while it is
    // set, so only one batch loop runs at a time.
    val isBatchSubmitting = remember(detail.instanceId) { mutableStateOf(false) }
    val isPreparingExam = remember(detail.instanceId) { mutableStateOf(false) }
    // Set when the reader confirms ending the round; it blocks new takes and the exam, and it asks
    // finishTerminationIfReady to abort once uploads settle.
    val terminateAfterUpload = remember(detail.instanceId) { mutableStateOf(false) }
    // Set while the abort request is pending, so finishTerminationIfReady cannot send it a second
    // time.
    val terminationInFlight = remember(detail.instanceId) { mutableStateOf(false) }

    val state = detail.payload.obj("state")
    val phase = state.string("phase", "ready")
    // Defaults to 600000 ms (ten minutes); the floor of 1 keeps the progress-bar divisor positive.
    val targetDurationMs = state.int("target_duration_ms", 600_000).coerceAtLeast(1)
    val recordedDurationMs = state.int("recorded_duration_ms").coerceAtLeast(0)
    val localDurationMs = localSegments.value.sumOf { it.durationMs }
    // Local segments leave the list once the server has counted them, so the two add up.
    val maxDurationMs = recordedDurationMs + localDurationMs
    // A server value below 30 is raised to 30; for example 20 becomes 30, so a take is cut after
    // 30 s at the earliest.
    val chunkSeconds = state.int("chunk_seconds", 30).coerceAtLeast(30)
    val segments = detail.payload.array("segments").objects()
    val questions = detail.payload.array("questions").objects()
    // With no questions the range is 0..0 and getOrNull yields null, which makes the quiz card
    // show its waiting message.
    val questionIndex = state.int("current_question_index").coerceIn(0, (questions.size - 1).coerceAtLeast(0))
    val currentQuestion = questions.getOrNull(questionIndex)
    // Counts local takes not yet transcribed, so the exam can be asked for while they are still
    // queued; the upload batch sends them before the exam starts.
    val targetReached = maxDurationMs >= targetDurationMs

    // These local wrappers bind the current composition's values, so each call sees the durations
    // and segments read in this recomposition.
    fun submitPendingAudio(startExam: Boolean) = transcribePendingSegments(
        targetReached, coroutineScope, isBatchSubmitting, recordingError, app, localSegments, isPreparingExam,
        terminateAfterUpload, terminationInFlight, recording, startExam
    )

    fun stopRecording(continueRecording: Boolean) = stopRecording(
        recorder, segments, draftDirectory, maxDurationMs, recordedDurationMs, coroutineScope, targetDurationMs,
        recording, app, terminateAfterUpload, terminationInFlight, isBatchSubmitting, localSegments,
        recordingStartedAtMs, recordingSeconds, recordingError, targetReached, isPreparingExam, phase, maxDurationMs,
        paused, continueRecording
    )

    // A request that is denied only sets an error message; a granted one starts recording through
    // onPermissionResult.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(
            coroutineScope, phase, maxDurationMs, targetDurationMs, recorder, recording, terminateAfterUpload,
            terminationInFlight, recordingError, recordingStartedAtMs, recordingSeconds, paused, granted
        )
    }

    fun startRecording() = startRecording(
        phase, context, permissionLauncher, recording, terminateAfterUpload, terminationInFlight, maxDurationMs,
        targetDurationMs, recorder, recordingError, recordingStartedAtMs, recordingSeconds, paused
    )

    fun terminateReading() = terminateReading(
        paused, terminateAfterUpload, recording, recorder, segments, draftDirectory, maxDurationMs, recordedDurationMs,
        coroutineScope, targetDurationMs, app, terminationInFlight, isBatchSubmitting, localSegments,
        recordingStartedAtMs, recordingSeconds, recordingError, targetReached, isPreparingExam, phase, maxDurationMs
    )

    // The loop polls the clock every 250 ms. The effect restarts with a new start time after each
    // chunk; it cuts through the latest stop logic, which knows the session and the segments that
    // came in since the loop started.
    val stopChunk = rememberUpdatedState { stopRecording(maxDurationMs + recordingSeconds.value * 1000 < targetDurationMs) }
    // Keys on the start time as well as the flag: when stopRecording starts the next take, the new
    // start time relaunches the effect with a fresh loop.
    LaunchedEffect(recording.value, recordingStartedAtMs.value, chunkSeconds) {
        while (recording.value) {
            recordingSeconds.value =
                ((System.currentTimeMillis() - recordingStartedAtMs.value) / 1000L)
                    .toInt()
                    .coerceAtLeast(0)

            // Cut the continuous recording into chunkSeconds-long segments and keep
            // recording while the target duration has not been reached.
            if (recordingSeconds.value >= chunkSeconds) {
                stopChunk.value()
                // Ends this loop after cutting the chunk; any new take is timed by the relaunched
                // effect, not by this one.
                break
            }
            delay(250)
        }
    }
    // Marks the round paused and stops without auto-restart; it does nothing when the recorder is
    // idle, so the dispose path may call it at any time.
    val currentRecordingAction = rememberUpdatedState {
        if (recorder.isRecording) {
            paused.value = true
            stopRecording(false)
        }
    }
    // Leaving the page or backgrounding the app interrupts the recording; the segment captured so
    // far is kept and uploaded.
    DisposableEffect(detail.instanceId, lifecycleOwner) {
        registerStopObserver(lifecycleOwner, recorder, currentRecordingAction)
    }
    // The header label reads completed whenever state.passed is true, whatever the phase.
    SectionTitle("BILINGUAL READING", "每日中英文阅读", readingPhaseLabel(phase, state.bool("passed")))
    YeCard {
        ReadingProgressCardContent(maxDurationMs, targetDurationMs, recording, recordingSeconds, detail.payload)
    }
    if (recordingError.value.isNotBlank()) {
        Text(
            recordingError.value,
            color = YeInk,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .background(YeLayer, RoundedCornerShape(14.dp))
                .padding(12.dp)
        )
    }
    // Phases other than quiz, completed and failed, including ready, recording and unknown values,
    // show the recorder card.
    when (phase) {
        "quiz" -> ReadingQuizAndroidCard(app, state, currentQuestion, questionIndex, questions.size)
        "completed", "failed" -> {
            val passed = state.bool("passed")
            // A passed round offers a retake only when max_completions is 1 or less, with 1 used
            // when absent; a failed round always offers one.
            ReadingCompletionAndroidCard(state, if (passed) {
                detail.instance.optInt("max_completions", 1) <= 1
            } else true) {
                // Every local flag is cleared before asking the view model to start the task
                // again, so the new round does not inherit the recorder or upload state of the old
                // one.
                recording.value = false
                recordingStartedAtMs.value = 0L
                recordingSeconds.value = 0
                paused.value = false
                terminateAfterUpload.value = false
                terminationInFlight.value = false
                isBatchSubmitting.value = false
                recordingError.value = ""
                localSegments.value = emptyList()
                isPreparingExam.value = false
                app.startSelectedTask()
            }
        }

        else -> ReadingRecorderAndroidCard(
            recording = recording.value,
            paused = paused.value,
            terminating = terminateAfterUpload.value || terminationInFlight.value,
            seconds = recordingSeconds.value,
            chunkSeconds = chunkSeconds,
            pendingCount = localSegments.value.size,
            syncing = isBatchSubmitting.value,
            preparingExam = isPreparingExam.value,
            targetReached = targetReached,
            onToggle = {
                if (recording.value) {
                    // A manual pause stops without auto-restart; the pause flag makes the recorder
                    // card show Continue instead of Start.
                    paused.value = true
                    stopRecording(false)
                } else {
                    startRecording()
                }
            },
            onTerminate = {
                terminateReading()
            },
            onSubmitAudio = {
                if (!recording.value && !terminateAfterUpload.value) {
                    // Ignored while a take runs or the round is ending; the targetReached check
                    // inside transcribePendingSegments also applies.
                    submitPendingAudio(startExam = true)
                }
            }
        )
    }
    if (segments.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        // The trailing label shows the number of server-side segments.
        SectionTitle("READING SEGMENTS", "录音与转写记录", "${segments.size} 段")
        // The time zone comes from the view model's timezone setting on each recomposition.
        segments.forEachIndexed { index, segment ->
            ReadingSegmentAndroidCard(
                index = index + 1,
                json = segment,
                zone = TimeZone.getTimeZone(app.timezone.value)
            )
            // Spacing goes only between cards, never after the last one.
            if (index < segments.lastIndex) Spacer(Modifier.height(9.dp))
        }
    }
    PageFooter(
        app,
        if (state.bool("complete")) "每一次认真朗读，都让理解和表达更清晰。" else "先完成真实朗读，再用冻结后的题目检验理解。",
        "child.task.bilingual",
        GuidanceAudience.CHILD
    )
}

/**
 * Accessors over the shared MutableState holders; reads and writes through them behave like direct
 * .value access, so writes trigger recomposition of any reader.
 */
private fun getRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun getRecordingStartMs(recordingStartMs: MutableState<Long>): Long = recordingStartMs.value

private fun setRecordingStartMs(recordingStartMs: MutableState<Long>, value: Long) {
    recordingStartMs.value = value
}

private fun getRecordingSeconds(recordingSeconds: MutableState<Int>): Int = recordingSeconds.value

private fun setRecordingSeconds(recordingSeconds: MutableState<Int>, value: Int) {
    recordingSeconds.value = value
}

private fun getRecordingError(recordingError: MutableState<String>): String = recordingError.value

private fun getPaused(paused: MutableState<Boolean>): Boolean = paused.value

private fun setPaused(paused: MutableState<Boolean>, value: Boolean) {
    paused.value = value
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

private fun setRecordingError(recordingError: MutableState<String>, value: String) {
    recordingError.value = value
}

private fun localSegments(localSegments: MutableState<List<PendingReadingAudio>>): List<PendingReadingAudio> = localSegments.value

private fun setLocalSegments(localSegments: MutableState<List<PendingReadingAudio>>, value: List<PendingReadingAudio>) {
    localSegments.value = value
}

private fun isRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun isTerminateAfterUpload(terminateAfterUpload: MutableState<Boolean>): Boolean = terminateAfterUpload.value

/**
 * Returns the lambda held at call time, so the observer always runs the latest closure recorded by
 * rememberUpdatedState.
 */
private fun onStopAction(stopCurrentSegment: State<() -> Unit>): () -> Unit = stopCurrentSegment.value

/**
 * Shared by the direct start, the permission callback and auto-restart. It does nothing unless no
 * take is running, no termination is pending or in flight, and the status is ready or recording.
 */
internal fun beginRecording(
    status: String,
    readMs: Int,
    targetMs: Int,
    recorder: ReadingAudioRecorder,
    recording: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recordingError: MutableState<String>,
    recordingStartMs: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
    paused: MutableState<Boolean>
) {
    if (
        !getRecording(recording) &&
        !getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        status in setOf("ready", "recording")
    ) {
        // Example: readMs 600000 and targetMs 600000 show the start-exam error and leave the
        // recorder untouched.
        if (readMs >= targetMs) {
            setRecordingError(recordingError, "目标时长已达到，请开始考试。")
            return
        }
        // A false return means the microphone could not be opened even though permission exists;
        // the error text says so.
        val started = recorder.start()
        setRecording(recording, started)
        // A start time of 0 marks that no recording is running; the recording seconds are reset
        // with every start attempt, successful or not.
        setRecordingStartMs(recordingStartMs, if (started) System.currentTimeMillis() else 0L)
        setRecordingSeconds(recordingSeconds, 0)
        // The paused flag is cleared only on success, so a failed open after a grant
        // leaves it as it was.
        if (started) setPaused(paused, false)
        setRecordingError(
            recordingError,
            if (started) "" else "已获得麦克风权限，但系统暂时无法打开麦克风。请关闭其他正在使用麦克风的应用后重试。"
        )
    }
}

/**
 * Runs after the system permission dialog closes.
 */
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
    recordingSeconds: MutableState<Int>,
    paused: MutableState<Boolean>,
    granted: Boolean
) {
    if (granted) {
        // Launching defers the start to the coroutine; beginRecording checks its guards again,
        // because the flags may have changed while the dialog was open.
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
                recordingSeconds = recordingSeconds,
                paused = paused
            )
        }
    } else {
        setRecordingError(recordingError, "需要麦克风权限才能完成中英文阅读，请在系统设置中允许叶小圈访问麦克风。")
    }
}

/**
 * Same guards as beginRecording, checked before asking for permission, so no permission dialog
 * appears while a take runs or the round is ending.
 */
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
    recordingSeconds: MutableState<Int>,
    paused: MutableState<Boolean>
) {
    if (
        !getRecording(recording) &&
        !getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        status in setOf("ready", "recording")
    ) {
        val permission = android.Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // Recording does not start here; if permission is granted, onPermissionResult starts
            // it.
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
                recordingSeconds = recordingSeconds,
                paused = paused
            )
        }
    }
}

/**
 * Each delete is wrapped on its own, so one failing file does not stop the others, and the list is
 * emptied either way.
 */
private fun resetLocalRecordings(localSegments: MutableState<List<PendingReadingAudio>>) {
    getLocalSegments(localSegments).forEach { audio -> runCatching { audio.file.delete() } }
    setLocalSegments(localSegments, emptyList())
}

/**
 * Called from every exit of stopRecording and at the end of each batch, so whichever of these
 * finishes last triggers the abort.
 */
private fun finishTerminationIfReady(
    model: AppViewModel,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    batchSubmitting: MutableState<Boolean>,
    localSegments: MutableState<List<PendingReadingAudio>>
) {
    if (
        getTerminateAfterUpload(terminateAfterUpload) &&
        !getTerminationInFlight(terminationInFlight) &&
        !getRecording(recording) &&
        !getBatchSubmitting(batchSubmitting)
    ) {
        // Set before the call, so a second caller arriving while the abort is pending fails the
        // in-flight check.
        setTerminationInFlight(terminationInFlight, true)
        // Local files and both termination flags are cleared only inside the completion callback.
        model.abortBilingualReading() {
            resetLocalRecordings(localSegments)
            setTerminationInFlight(terminationInFlight, false)
            setTerminateAfterUpload(terminateAfterUpload, false)
        }
    }
}

/**
 * Uploads queued takes oldest-first until the queue is empty or one fails, then optionally asks
 * the server to start the exam.
 */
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
    // A second call during a running batch returns here; a take queued meanwhile is still picked
    // up, because the loop reads the list again on every pass.
    if (getBatchSubmitting(batchSubmitting)) return
    // targetReached is the value captured when the caller built this call, not a fresh one.
    if (startExam && !targetReached) {
        setRecordingError(recordingError, "请先达到目标阅读时长，再开始考试。")
        return
    }
    setBatchSubmitting(batchSubmitting, true)
    setRecordingError(recordingError, "")
    scope.launch {
        var failed = false
        while (getLocalSegments(localSegments).isNotEmpty()) {
            // Always the head of the queue, so a failure stops at the earliest take and keeps it
            // and all later ones for a retry.
            val segment = getLocalSegments(localSegments).first()
            // The file is read on the IO dispatcher; a read error becomes null and is handled like
            // an empty file.
            val wavBytes = withContext(Dispatchers.IO) { runCatching { segment.file.readBytes() }.getOrNull() }
            // Anything not larger than the 44-byte WAV header holds no audio.
            if (wavBytes == null || wavBytes.size <= 44) {
                setRecordingError(recordingError, "有录音暂存文件无法读取；文件已保留，请重试。")
                failed = true
                break
            }
            // Suspends until the server answers; false keeps the file and the queue entry.
            val success = model.transcribeBilingualReadingSegment(
                data = wavBytes,
                durationMs = segment.durationMs,
                sequenceNo = segment.sequenceNo
            )
            if (!success) {
                setRecordingError(recordingError, "第 ${segment.sequenceNo} 段尚未转写完成；录音已保留，可重试。")
                failed = true
                break
            }
            // Removed by file identity, not position, so entries appended during the upload stay
            // in the queue.
            setLocalSegments(
                localSegments,
                getLocalSegments(localSegments).filterNot { it.file == segment.file }
            )
            // The file is deleted only after the entry has left the list; a failed delete is
            // ignored.
            withContext(Dispatchers.IO) { runCatching { segment.file.delete() } }
        }
        // The exam starts only when every queued take was sent; preparingExam shows the generating
        // state while the call waits.
        if (!failed && startExam) {
            setPreparingExam(preparingExam, true)
            model.finishBilingualReadingAndWait()
            setPreparingExam(preparingExam, false)
        }
        // Cleared before the termination check, because finishTerminationIfReady requires no batch
        // to be running.
        setBatchSubmitting(batchSubmitting, false)
        finishTerminationIfReady(model, terminateAfterUpload, terminationInFlight, recording, batchSubmitting, localSegments)
    }
}

/**
 * Ends the current take, saves it, queues it for upload and, when autoRestartNext holds, starts
 * the next take. Each early return still runs finishTerminationIfReady, so a pending termination
 * is never left waiting.
 */
private fun stopRecording(
    recorder: ReadingAudioRecorder,
    uploadedSegments: List<JSONObject>,
    audioDir: File,
    maxDurationMs: Int,
    recordedDurationMs: Int,
    scope: CoroutineScope,
    targetDurationMs: Int,
    recording: MutableState<Boolean>,
    app: AppViewModel,
    terminateAfterUpload: MutableState<Boolean>,
    terminationInFlight: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    pendingAudioSegments: MutableState<List<PendingReadingAudio>>,
    recordingStartMs: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
    recordingError: MutableState<String>,
    targetReached: Boolean,
    isPreparingExam: MutableState<Boolean>,
    phase: String,
    readMs: Int,
    paused: MutableState<Boolean>,
    autoRestartNext: Boolean,
) {
    // Reached when the take has already ended, for example through a lifecycle stop; only the
    // termination check runs.
    if (!isRecording(recording)) {
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    // The state is cleared before the recorder stops, so the chunk loop exits and the progress
    // card drops the running seconds at once.
    setRecording(recording, false)
    setRecordingStartMs(recordingStartMs, 0L)
    setRecordingSeconds(recordingSeconds, 0)
    val stopped = recorder.stop()
    // A WAV with no more than its 44-byte header carries no audio.
    if (stopped.data.size <= 44 || stopped.durationMs <= 0) {
        setRecordingError(recordingError, "本段没有采集到有效录音，请重新朗读后再试。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    // Example: a 9500 ms take is rejected here; its data is discarded and never written to disk.
    if (stopped.durationMs < 10_000) {
        setRecordingError(recordingError, "本段录音少于 10 秒，未上传 AI；请至少录音 10 秒后再暂停。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }

    setRecordingError(recordingError, "")
    // The next sequence number follows both the uploaded and the locally queued segments.
    val nextSegmentNo = maxOf(
        uploadedSegments.maxOfOrNull { it.int("sequence_no") } ?: 0,
        localSegments(pendingAudioSegments).maxOfOrNull { it.sequenceNo } ?: 0,
    ) + 1
    // The name carries sequence and duration in the form the restore code in the composable
    // parses; the random suffix keeps two files with the same sequence apart.
    val audioFile = File(
        audioDir,
        "segment-$nextSegmentNo-${stopped.durationMs}-${UUID.randomUUID()}.wav",
    )
    val persisted = runCatching {
        audioFile.writeBytes(stopped.data)
    }
    // The take's audio exists only in memory at this point, so a write failure loses it and the
    // reader must read again.
    if (persisted.isFailure) {
        setRecordingError(recordingError, "本段录音暂存失败，请重新朗读。")
        finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
        return
    }
    setLocalSegments(
        pendingAudioSegments,
        localSegments(pendingAudioSegments) + PendingReadingAudio(audioFile, stopped.durationMs, nextSegmentNo),
    )
    // The longer of the two read durations decides the auto-restart check, so a stale value in
    // either one cannot restart past the target.
    val completedDurationMs = maxOf(maxDurationMs, recordedDurationMs)
    // Uploading runs in the background while the next take may already be recording.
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
    // The checks below are done in order: no auto-restart requested, termination pending, or the
    // target duration reached each stop a new take from starting.
    if (!autoRestartNext) {
        return
    }
    if (isTerminateAfterUpload(terminateAfterUpload)) {
        return
    }
    if (completedDurationMs >= targetDurationMs) {
        return
    }
    // readMs here is the read duration captured before this take, and beginRecording checks it
    // against the target again.
    beginRecording(
        phase,
        readMs,
        targetDurationMs,
        recorder,
        recording,
        terminateAfterUpload,
        terminationInFlight,
        recordingError,
        recordingStartMs,
        recordingSeconds,
        paused,
    )
    return
}

/**
 * Ends the reading session. The round is marked paused and to terminate before stopping, so
 * stopRecording and the upload path can see that termination is pending.
 */
private fun terminateReading(
    paused: MutableState<Boolean>,
    terminateAfterUpload: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recorder: ReadingAudioRecorder,
    uploadedSegments: List<JSONObject>,
    audioDir: File,
    maxDurationMs: Int,
    recordedDurationMs: Int,
    scope: CoroutineScope,
    targetDurationMs: Int,
    app: AppViewModel,
    terminationInFlight: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    pendingAudioSegments: MutableState<List<PendingReadingAudio>>,
    recordingStartMs: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
    recordingError: MutableState<String>,
    targetReached: Boolean,
    isPreparingExam: MutableState<Boolean>,
    phase: String,
    readMs: Int,
) {
    // Both flags are set first: terminateAfterUpload stops stopRecording from restarting and
    // blocks new takes before any upload finishes.
    setPaused(paused, true)
    setTerminateAfterUpload(terminateAfterUpload, true)
    if (isRecording(recording)) {
        stopRecording(
            recorder = recorder,
            uploadedSegments = uploadedSegments,
            audioDir = audioDir,
            maxDurationMs = maxDurationMs,
            recordedDurationMs = recordedDurationMs,
            scope = scope,
            targetDurationMs = targetDurationMs,
            recording = recording,
            app = app,
            terminateAfterUpload = terminateAfterUpload,
            terminationInFlight = terminationInFlight,
            isSubmitting = isSubmitting,
            pendingAudioSegments = pendingAudioSegments,
            recordingStartMs = recordingStartMs,
            recordingSeconds = recordingSeconds,
            recordingError = recordingError,
            targetReached = targetReached,
            isPreparingExam = isPreparingExam,
            phase = phase,
            readMs = readMs,
            paused = paused,
            autoRestartNext = false,
        )
        return
    }
    // Nothing was recording, so the abort can go out now, unless a batch is still uploading; in
    // that case the batch end calls this again.
    finishTerminationIfReady(app, terminateAfterUpload, terminationInFlight, recording, isSubmitting, pendingAudioSegments)
}

// Stops the current take when the screen goes to the background while recording.
private fun DisposableEffectScope.registerStopObserver(
    lifecycleOwner: LifecycleOwner,
    recorder: ReadingAudioRecorder,
    stopCurrentSegment: State<() -> Unit>,
): DisposableEffectResult {
    // Only ON_STOP is acted on, and only while the recorder is live.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP && recorder.isRecording) {
            onStopAction(stopCurrentSegment).invoke()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Leaving the composition or changing the key first removes the observer, then stops any live
    // take, so the take is kept and queued.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        onStopAction(stopCurrentSegment).invoke()
    }
}

/**
 * The running-seconds state is read here, so only this card recomposes on each tick.
 */
@Composable
private fun ReadingProgressCardContent(
    elapsedMs: Int,
    targetMs: Int,
    isRecording: MutableState<Boolean>,
    recordingSeconds: MutableState<Int>,
    detail: JSONObject
) {
    Row {
        Column(modifier = Modifier.weight(1f)) {
            Text("阅读进度", color = YeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // While recording, the running segment's seconds are added to the elapsed time
            Text(
                formatReadingDuration(
                    if (isRecording.value) elapsedMs / 1000 + recordingSeconds.value else elapsedMs / 1000
                ),
                modifier = Modifier.padding(top = 4.dp),
                color = YeBrandDeep,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("目标时长", color = YeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                "${targetMs / 60000} 分钟",
                modifier = Modifier.padding(top = 5.dp),
                color = YeInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // The bar uses only completed time; the running take is not added.
    ReadingProgressBar(elapsedMs.toFloat() / targetMs)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Counts come straight from the payload, defaulting to 0, 5 questions and a passing score
        // of 80.
        ReadingAndroidMetric(
            detail.int("available_question_count").toString(),
            "已生成题目",
            Modifier.weight(1f)
        )
        ReadingAndroidMetric(detail.int("question_count", 5).toString(), "目标题数", Modifier.weight(1f))
        ReadingAndroidMetric(detail.int("passing_score", 80).toString(), "通过分", Modifier.weight(1f))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(YeLayer)
            .padding(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(YeBrandDeep),
            contentAlignment = Alignment.Center
        ) {
            Text("读", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        ) {
            Text("边读边转写，读完后开始考试", color = YeInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "每段录音只进行语音转文字；达到目标时长后，点击“开始考试”，再依据全部转写生成题目。",
                modifier = Modifier.padding(top = 4.dp),
                color = YeMuted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Minutes are not capped: 6000 s gives 100:00.
 */
private fun formatReadingDuration(seconds: Int): String {
    val minutes = seconds / 60
    val rest = seconds % 60
    return "%02d:%02d".format(minutes, rest)
}

@Composable
private fun ReadingProgressBar(progress: Float) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(8.dp)
            .clip(RoundedCornerShape(50))
            .background(yeLayer)
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(yeBrandDeep)
        )
    }
}

@Composable
private fun ReadingAndroidMetric(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(yeLayer)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = yeBrandDeep,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            subtitle,
            modifier = Modifier.padding(top = 3.dp),
            color = yeMuted,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ReadingRecorderAndroidCard(
    recording: Boolean,
    paused: Boolean,
    terminating: Boolean,
    seconds: Int,
    chunkSeconds: Int,
    pendingCount: Int,
    syncing: Boolean,
    preparingExam: Boolean,
    targetReached: Boolean,
    onToggle: () -> Unit,
    onTerminate: () -> Unit,
    onSubmitAudio: () -> Unit,
) {
    // Local UI state: the card only asks to terminate, and the dialog below decides whether
    // onTerminate is called.
    var showAbandonConfirm by remember { mutableStateOf(false) }
    Spacer(Modifier.height(16.dp))
    YeCard {
        // The Terminate button only sets this flag; reading it during composition turns it into
        // showing the confirm dialog and resets it so it fires once.
        val stopRequested = remember { mutableStateOf(false) }
        if (stopRequested.value) {
            stopRequested.value = false
            showAbandonConfirm = true
        }
        ReadingRecorderAndroidCardContent(
            terminating,
            targetReached,
            syncing,
            preparingExam,
            pendingCount,
            paused,
            recording,
            onSubmitAudio,
            seconds,
            chunkSeconds,
            onToggle,
            stopRequested,
        )
    }
    // Ask before abandoning the round: confirming drops the local recordings.
    if (showAbandonConfirm) {
        // Dismissing only hides the dialog; nothing is stopped or deleted.
        val dismissAbandonConfirm = remember { { showAbandonConfirm = false } }
        // Keyed on onTerminate so a new callback from the caller is picked up; the dialog is hidden
        // before onTerminate runs, so it cannot stay open after the round ends.
        val confirmAbandon = remember(onTerminate) {
            { showAbandonConfirm = false; onTerminate() }
        }
        ConfirmDialog(
            "终止本轮朗读？",
            "本地缓存的录音会删除，本轮朗读将按未完成处理。",
            dismissAbandonConfirm,
            confirmAbandon
        )
    }
}

/**
 * Two status texts are chosen by separate priority orders: the title puts paused before
 * generating, while the short label at the right puts generating and pending takes before paused.
 */
@Composable
private fun ColumnScope.ReadingRecorderAndroidCardContent(
    terminating: Boolean,
    examPending: Boolean,
    transcribing: Boolean,
    generating: Boolean,
    pendingChunks: Int,
    recordingPaused: Boolean,
    recording: Boolean,
    onStartExam: () -> Unit,
    recordingSeconds: Int,
    chunkSeconds: Int,
    onRecordAction: () -> Unit,
    stopRequested: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text("READ ALOUD", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
            Text(
                when {
                    terminating -> "正在结束本轮朗读"
                    recording -> "正在录制本段朗读"
                    recordingPaused -> "已暂停当前朗读"
                    generating -> "正在生成考试题目"
                    transcribing -> "正在转写录音"
                    pendingChunks > 0 -> "有录音待转写"
                    else -> "完成今天的自由朗读"
                },
                color = yeInk,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
        Text(
            if (terminating) "请稍候" else if (recording) "${recordingSeconds} 秒" else if (generating) "准备考试" else if (transcribing) "转写中" else if (pendingChunks > 0) "${pendingChunks} 段待转写" else if (recordingPaused) "可继续" else "每段约 ${chunkSeconds} 秒",
            color = yeBrandDeep,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    Text(
        "可以朗读中文、英文或中英混合内容。每段录完立即转写；全部阅读完成后，点击开始考试生成题目。",
        color = yeMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 11.dp)
    )
    // Once the target is reached or the round is ending, the record button is disabled; the
    // Terminate button stays active.
    val lockWhileBusy = terminating || examPending
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (terminating) {
            Text("本轮正在结束，后台完成后将退出", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        } else if (recording || recordingPaused) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                OliveButton(if (recording) "暂停" else "继续", Modifier.weight(1f), !lockWhileBusy, onRecordAction)
                // Remembered so the button keeps one click lambda across recompositions.
                SoftButton("终止", Modifier.weight(1f), remember { { stopRequested.value = true } })
            }
            Text(
                if (recording) "点按暂停，或点按终止结束本轮朗读" else "点按继续恢复录音，或点按终止结束本轮朗读",
                color = yeBrandDeep,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp)
            )
        } else {
            OliveButton("开始录音", Modifier.fillMaxWidth(), !lockWhileBusy, onRecordAction)
            Text("点按开始录音", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        }
    }
    // Only the first matching hint is shown: terminating, then transcribing, then pending takes,
    // then paused.
    if (terminating) Text("正在等待本轮录音结束。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    else if (transcribing) Text(
        if (generating) "正在把全部转写文本交给 AI 生成考试题目，请稍候。" else "正在对录音段进行语音转文字；转写完成后可继续朗读。",
        color = yeMuted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 11.dp)
    )
    else if (pendingChunks > 0) Text("有 $pendingChunks 段录音等待转写；录音会保留，可稍后重试。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    else if (recordingPaused) Text("当前分段已暂存，可继续录音。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    // The exam button looks enabled only when an exam is pending, no recording is running, no
    // transcription is in progress and the round is not ending.
    SoftButton(
        when {
            terminating -> "本轮结束中"
            generating -> "正在生成考试题目"
            transcribing -> "正在转写录音"
            examPending -> "开始考试"
            else -> "达到目标时长后开始考试"
        },
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .then(
                 if (terminating) Modifier.alphaDisabled() else
                 if (examPending && !recording && !transcribing) Modifier
                else Modifier.alphaDisabled()
            ),
        onClick = onStartExam
    )
}

/**
 * Initializing, Quiz and Leaderboard carry no data, so each is a single object; Recording and
 * Summary carry their payload.
 */
private sealed class ReadingExecutionStage {
    object Initializing : ReadingExecutionStage()

    data class Recording(val text: String, val totalSegments: Int) : ReadingExecutionStage()

    data class Summary(val summary: ReadingExecutionSummary) : ReadingExecutionStage()

    object Quiz : ReadingExecutionStage()

    object Leaderboard : ReadingExecutionStage()
}

private data class ReadingRecordingTaskState(
    val isActive: Boolean,
    val phase: String,
    val role: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val transcript: String,
    val hasAiRewrite: Boolean,
)

private data class ReadingExecutionSummary(
    val readingRecordId: String,
    val taskId: String,
    val segments: List<JSONObject>,
    val leaderboard: JSONObject,
    val questions: List<JSONObject>,
)

/**
 * Optional lines for transcript, error and creation time appear only when the field is not blank.
 */
@Composable
private fun ReadingSegmentAndroidCard(index: Int, json: JSONObject, zone: TimeZone) {
    val status = json.string("status")
    YeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(yeLayer),
                contentAlignment = Alignment.Center,
            ) {
                Text(index.toString(), color = yeBrandDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("第 $index 段", color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(readingSegmentStatus(status), color = readingSegmentColor(status), fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // Shown with a one-second floor: 400 ms divides to 0 and displays as 1.
            Text("${(json.int("duration_ms") / 1000).coerceAtLeast(1)} 秒", color = yeMuted, fontSize = 11.sp)
        }
        if (json.string("transcript").isNotBlank()) {
            Text(json.string("transcript"), color = yeInk, fontSize = 12.sp, modifier = Modifier.padding(top = 11.dp))
        }
        if (json.string("error_message").isNotBlank()) {
            Text(json.string("error_message"), color = yeRed, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        }
        if (json.string("created_at").isNotBlank()) {
            Text(formatV4Timestamp(json.string("created_at"), zone), color = yeWeak, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * True for allCompleted wins over any phase; an unknown phase reads as ready to start.
 */
private fun readingPhaseLabel(phase: String, allCompleted: Boolean): String {
    return if (allCompleted || phase == "completed") {
        "已完成"
    } else when (phase) {
        "recording" -> "录音阶段"
        "quiz" -> "答题中"
        "failed" -> "未完成"
        else -> "准备开始"
    }
}

/**
 * Unknown or missing statuses display as waiting for transcription.
 */
private fun readingSegmentStatus(status: String): String {
    return when (status) {
        "failed" -> "转写失败"
        "empty" -> "无有效内容"
        "processing" -> "转写中"
        "succeeded" -> "已转写"
        else -> "待转写"
    }
}

/**
 * Failed and empty share the warning color; every other status except succeeded uses the muted
 * color.
 */
private fun readingSegmentColor(status: String): Color {
    return when (status) {
        "failed", "empty" -> yeGold
        "succeeded" -> yeBrandDeep
        else -> yeMuted
    }
}

/**
 * Only paints a translucent layer behind the element; it does not block clicks.
 */
private fun Modifier.alphaDisabled(): Modifier {
    return this.background(yeLayer.copy(alpha = 0.55f))
}

@Composable
private fun ReadingQuizAndroidCard(app: AppViewModel, state: JSONObject, question: JSONObject?, index: Int, total: Int) {
    Spacer(Modifier.height(16.dp))
    YeCard {
        Text("READING QUIZ", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
        Text("第 ${index + 1} / $total 题", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 5.dp))
        if (question == null) {
            Text("题目正在生成，请稍候。", color = yeMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        } else {
            // Falls back to the prompt field when the question field is absent.
            Text(question.string("question", question.string("prompt")), color = yeInk, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))
            // Each tap sends the question id and the zero-based option index; the server state
            // decides what the next question is.
            question.array("options").strings().forEachIndexed { optionIndex, option ->
                SoftButton(option, Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    app.answerBilingualReading(question.int("id"), optionIndex)
                }
            }
        }
        Text("通过分 ${state.int("passing_score", 80)}", color = yeMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

@Composable
private fun ReadingCompletionAndroidCard(state: JSONObject, canRetake: Boolean, onRetake: () -> Unit) {
    val passed = state.bool("passed")
    Spacer(Modifier.height(16.dp))
    YeCard {
        Text(if (passed) "阅读考试通过" else "本轮阅读未完成", color = if (passed) yeBrandDeep else yeGold, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // Uses the server's recorded duration in whole seconds; takes still held locally are not
        // included.
        Text("已朗读 ${formatReadingDuration(state.int("recorded_duration_ms") / 1000)}", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        if (canRetake) OliveButton(if (passed) "再读一轮" else "重新开始", Modifier.fillMaxWidth().padding(top = 12.dp), onClick = onRetake)
    }
}
