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

private const val MinimumReadingSegmentDurationMs = 10_000

@Composable
fun BilingualReadingExecution(app: AppViewModel, detail: TaskDetail) {
    val context = LocalContext.current
    val session = detail.payload.obj("session")
    val sessionId = session.int("id")
    val draftDirectory = remember(detail.instanceId, sessionId) {
        File(
            context.noBackupFilesDir,
            "task-audio/${detail.instanceId}/$sessionId/reading"
        ).also { it.mkdirs() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val recorder = remember(detail.instanceId) { ReadingAudioRecorder() }
    var recording by remember(detail.instanceId) { mutableStateOf(false) }
    var recordingStartedAtMs by remember(detail.instanceId) { mutableStateOf(0L) }
    var recordingSeconds by remember(detail.instanceId) { mutableStateOf(0) }
    var recordingError by remember(detail.instanceId) { mutableStateOf("") }
    var paused by remember(detail.instanceId) { mutableStateOf(false) }
    // Recordings that are still on the device, restored from the draft directory.
    var localSegments by remember(detail.instanceId, sessionId) {
        mutableStateOf(
                draftDirectory.listFiles()
                    .orEmpty()
                    .filter { it.extension == "wav" && it.length() > 44L }
                    .sortedBy { it.name }
                    .mapIndexedNotNull { index, file ->
                        val parts = file.name.split("-")
                        val segmentKeyed = parts.firstOrNull() == "segment"
                        // Names from stopRecording read "segment-<seq>-<durationMs>-<time>.wav",
                        // which puts the duration at index 2. Other names are read with the
                        // duration at index 1. A file whose duration does not parse is dropped.
                        val durationMs = parts.getOrNull(if (segmentKeyed) 2 else 1)?.toIntOrNull()
                            ?: return@mapIndexedNotNull null
                        PendingReadingAudio(
                            file = file,
                            durationMs = durationMs,
                            ordinal = if (segmentKeyed) parts.getOrNull(1)?.toIntOrNull() ?: index + 1 else index + 1
                        )
                    }
        )
    }
    var isBatchSubmitting by remember(detail.instanceId) { mutableStateOf(false) }
    var isPreparingExam by remember(detail.instanceId) { mutableStateOf(false) }
    var terminateAfterUpload by remember(detail.instanceId) { mutableStateOf(false) }
    var terminationInFlight by remember(detail.instanceId) { mutableStateOf(false) }

    val state = detail.payload.obj("state")
    val phase = state.string("phase", "ready")
    // The target is kept at 1 ms or more, so targetReached and the dial never work with a zero
    // target.
    val targetDurationMs = state.int("target_duration_ms", 600_000).coerceAtLeast(1)
    val recordedDurationMs = state.int("recorded_duration_ms").coerceAtLeast(0)
    val localDurationMs = localSegments.sumOf { it.durationMs }
    // The larger value is used, not the sum, so progress never goes backwards before the server
    // has counted the local segments.
    val maxDurationMs = maxOf(recordedDurationMs, localDurationMs)
    // Chunks are never shorter than 30 s, which keeps each segment above the 10 s minimum.
    val chunkSeconds = state.int("chunk_seconds", 30).coerceAtLeast(30)
    val segments = detail.payload.array("segments").objects()
    val questions = detail.payload.array("questions").objects()
    val questionIndex = state.int("current_question_index").coerceIn(0, (questions.size - 1).coerceAtLeast(0))
    val currentQuestion = questions.getOrNull(questionIndex)
    val targetReached = maxDurationMs >= targetDurationMs

    fun submitPendingAudio() {
        // Only one upload runs at a time, and none runs while the quiz is being prepared.
        if (isBatchSubmitting || terminationInFlight) return
        // Only the snapshot taken here is removed after upload. Segments saved while the upload
        // runs stay pending for the next call.
        val pending = localSegments
        isBatchSubmitting = true
        recordingError = ""
        coroutineScope.launch {
            // On failure the pending files stay on disk and in localSegments, and a requested
            // termination is cancelled so the user can retry.
            if (pending.isNotEmpty() && !app.uploadBilingualReadingAudio(pending)) {
                isBatchSubmitting = false
                terminateAfterUpload = false
                recordingError = "录音上传失败，请稍后重试。"
                return@launch
            }
            localSegments = localSegments - pending.toSet()
            isBatchSubmitting = false
            // The quiz is prepared after an explicit termination, or when the target is reached
            // and no recording is running. The terminationInFlight flag blocks further uploads and
            // recordings until preparation returns.
            if (terminateAfterUpload || (targetReached && !recording)) {
                terminationInFlight = true
                isPreparingExam = true
                app.prepareBilingualReadingQuiz()
                isPreparingExam = false
                terminationInFlight = false
                terminateAfterUpload = false
            }
        }
    }

    fun stopRecording(continueRecording: Boolean) {
        // The elapsed time is measured before the recorder stops, so the stop call's own time is
        // not counted.
        val durationMs = (System.currentTimeMillis() - recordingStartedAtMs).toInt().coerceAtLeast(0)
        // The sequence continues after the uploaded segments and the local ones. With 3 uploaded
        // and 2 pending, the next file is segment-0006-… . Its zero padding keeps a name sort in
        // recording order.
        val sequence = segments.size + localSegments.size + 1
        val file = File(
            draftDirectory,
            "segment-%04d-%d-%d.wav".format(sequence, durationMs, System.currentTimeMillis())
        )
        val saved = recorder.stop(file)
        recording = false
        recordingSeconds = 0
        // Segments shorter than the minimum are not kept.
        if (saved && durationMs >= MinimumReadingSegmentDurationMs) {
            localSegments = localSegments + PendingReadingAudio(file = file, durationMs = durationMs, ordinal = sequence)
        } else {
            file.delete()
        }
        // A chunk boundary restarts the recorder right away, so the gap in audio stays short. The
        // upload then starts in the background.
        if (continueRecording) {
            if (recorder.start()) {
                recordingStartedAtMs = System.currentTimeMillis()
                recording = true
            } else {
                recordingError = "麦克风不可用，请关闭其他录音应用后再试。"
            }
        }
        submitPendingAudio()
    }

    fun beginRecording() {
        // No recording starts while a termination is pending or running, because those segments
        // would miss the upload that ends the reading.
        if (recording || terminateAfterUpload || terminationInFlight) return
        if (!recorder.start()) {
            recordingError = "麦克风不可用，请关闭其他录音应用后再试。"
            return
        }
        recordingError = ""
        paused = false
        recordingSeconds = 0
        recordingStartedAtMs = System.currentTimeMillis()
        recording = true
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            recordingError = "需要录音权限，读懂孩子该读的内容。"
            return@rememberLauncherForActivityResult
        }
        beginRecording()
    }

    fun startRecording() {
        // The quiz phase never records. The permission is checked on every start, since it can be
        // revoked while the app is running.
        if (phase == "quiz" || recording || terminateAfterUpload || terminationInFlight) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            beginRecording()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    fun terminateReading() {
        if (terminateAfterUpload || terminationInFlight) return
        // Setting terminateAfterUpload before stopping makes the upload triggered by stopRecording
        // go on to prepare the quiz.
        paused = true
        terminateAfterUpload = true
        if (recorder.isRecording()) stopRecording(false) else submitPendingAudio()
    }

    // The loop polls the clock every 250 ms. The effect restarts with a new start time after each
    // chunk.
    LaunchedEffect(recording, recordingStartedAtMs, chunkSeconds) {
        while (recording) {
            recordingSeconds =
                ((System.currentTimeMillis() - recordingStartedAtMs) / 1000L)
                    .toInt()
                    .coerceAtLeast(0)

            // Cut the continuous recording into chunkSeconds-long segments and keep
            // recording while the target duration has not been reached.
            if (recordingSeconds >= chunkSeconds) {
                // Keep recording only while the stored total plus this chunk is still short of the
                // target. With a 600000 ms target, 570000 ms already counted and a 30 s chunk,
                // 570000 + 30000 = 600000, so the recorder stops here instead of starting another
                // chunk.
                stopRecording(maxDurationMs + recordingSeconds * 1000 < targetDurationMs)
                break
            }
            delay(250)
        }
    }
    // rememberUpdatedState lets the lifecycle observer and onDispose call the latest stop logic
    // without recreating the observer.
    val currentRecordingAction = rememberUpdatedState {
        if (recorder.isRecording()) {
            paused = true
            stopRecording(false)
        }
    }
    DisposableEffect(detail.instanceId, lifecycleOwner) {
        // Leaving the page or backgrounding the app interrupts the recording; the
        // segment captured so far is kept.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && recorder.isRecording()) {
                currentRecordingAction.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Disposing the page also stops any running recording, so the segment captured so far
            // is saved and uploaded.
            currentRecordingAction.value()
        }
    }
    SectionTitle("BILINGUAL READING", "每日中英文阅读", readingPhaseLabel(phase, state.bool("passed")))
    YeCard {
        ReadingProgressAndroidDial(
            elapsed = maxDurationMs.coerceAtMost(targetDurationMs),
            recordingElapsed = if (recording) recordingSeconds * 1000 else 0,
            target = targetDurationMs,
            overtime = (state.int("recorded_duration_ms") - targetDurationMs).coerceAtLeast(0),
            active = recording
        )
    }
    if (recordingError.isNotBlank()) {
        Text(
            recordingError,
            color = YeInk,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .background(YeLayer, RoundedCornerShape(14.dp))
                .padding(12.dp)
        )
    }
    when (phase) {
        "quiz" -> ReadingQuizAndroidCard(app, state, currentQuestion, questionIndex, questions.size)
        "completed", "failed" -> {
            val passed = state.bool("passed")
            ReadingCompletionAndroidCard(state, if (passed) {
                // A passed reading allows a retake only while max_completions is 1 or less. A
                // failed reading always allows one.
                detail.instance.optInt("max_completions", 1) <= 1
            } else true) {
                recording = false
                recordingStartedAtMs = 0L
                recordingSeconds = 0
                paused = false
                terminateAfterUpload = false
                terminationInFlight = false
                isBatchSubmitting = false
                recordingError = ""
                // The local list is cleared, but the files in the draft directory are not deleted
                // here.
                localSegments = emptyList()
                isPreparingExam = false
                app.startBilingualReadingRetake()
            }
        }

        else -> ReadingRecorderAndroidCard(
            recording = recording,
            paused = paused,
            terminating = terminateAfterUpload || terminationInFlight,
            seconds = recordingSeconds,
            chunkSeconds = chunkSeconds,
            pendingCount = localSegments.size,
            syncing = isBatchSubmitting,
            preparingExam = isPreparingExam,
            targetReached = targetReached,
            onToggle = {
                if (recording) {
                    paused = true
                    stopRecording(false)
                } else {
                    startRecording()
                }
            },
            onTerminate = {
                terminateReading()
            },
            onSubmitAudio = {
                if (!recording && !terminateAfterUpload) {
                    submitPendingAudio()
                }
            }
        )
    }
    if (segments.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        SectionTitle("READING SEGMENTS", "录音与转写记录", "${segments.size} 段")
        segments.forEachIndexed { index, segment ->
            ReadingSegmentAndroidCard(
                index = index + 1,
                segment = segment,
                timeZone = TimeZone.getTimeZone(app.timezone.value)
            )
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
