/*
 * Extension functions on AppViewModel drive three built-in task kinds (smart jump rope, bilingual
 * reading, piano practice) and load a task image from a Uri. Most of them first check the selected
 * task's builtinKind. They then work in viewModelScope or suspend, call the api or a local queue,
 * and replace taskDetail only while the same task id is still selected. Afterwards they show a
 * notice and reload child tasks with the current filter. Bilingual reading uploads share
 * bilingualReadingUploadMutex and hold bilingualReadingIsUploading true while inside it, so a
 * single-segment transcription and a batch submission never overlap.
 */
package com.draritro.yecircle

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// ---- Smart jump rope ----

fun AppViewModel.syncSmartJumpRope(
    records: JSONArray,
    idempotencyKey: String,
    dailyTotalCount: Int,
    dailyTotalDurationSeconds: Int,
    readingKey: String,
    readingAt: String
) {
    val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_smart_jump_rope" } ?: return
    // Readings count only for a task dated the child's local today, so a task left open from
    // another day ignores new rope data.
    if (task.date != childLocalDate()) return
    // An empty records batch does nothing: nothing is queued, no local totals change and no flush
    // is requested.
    if (records.length() == 0) return
    viewModelScope.launch {
        // The records are queued before the session check, local update and flush, so they are
        // already enqueued when those later steps run.
        enqueueSmartJumpRopeRecords(task.id, records, idempotencyKey, dailyTotalCount, dailyTotalDurationSeconds, readingKey)
        // Detail for a different task, or no detail at all, gives an empty status, which is
        // outside the set and so marks the session started offline.
        val sessionStatus = taskDetail.value
            ?.takeIf { it.instanceId == task.id }
            ?.session
            ?.string("status")
            .orEmpty()
        if (sessionStatus !in setOf("active", "in_progress")) {
            markSmartJumpRopeStartedOffline(task)
        }
        // Local state takes the day's cumulative count and duration, not per-record sums.
        applyLocalSmartJumpRopeReading(dailyTotalCount, dailyTotalDurationSeconds, readingAt)
        // The flush is requested last, after the queue and local state are updated.
        requestSmartJumpRopeFlush()
    }
}

// ---- Bilingual reading ----

suspend fun AppViewModel.transcribeBilingualReadingSegment(
    data: ByteArray,
    durationMs: Int,
    sequenceNo: Int
): Boolean {
    val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_bilingual_reading" }
        ?: run {
            showNotice("中英文阅读任务尚未加载")
            return false
        }
    // A segment must be over 44 bytes, at least 10,000 ms long and numbered from 1, so a 9,999 ms
    // recording is rejected before any upload.
    if (data.size <= 44 || durationMs < 10_000 || sequenceNo < 1) {
        showNotice("录音分段无效，请重新录制后重试")
        return false
    }
    // The offline check comes before the mutex, so no upload flag is set when there is no network.
    if (!networkOnline.value) {
        showNotice("当前没有网络连接，录音已保留；联网后可重试转写")
        return false
    }

    // The mutex serialises this upload with submitBilingualReadingBatch, and the finally block
    // clears the flag on every return or exception.
    bilingualReadingUploadMutex.withLock {
        bilingualReadingIsUploading.value = true
        try {
            // Encoding and hashing run on Dispatchers.Default; the digest is lowercase hex, two
            // characters per byte, 64 in all for SHA-256.
            val audioBase64 = withContext(Dispatchers.Default) {
                Base64.encodeToString(data, Base64.NO_WRAP)
            }
            val digest = withContext(Dispatchers.Default) {
                MessageDigest.getInstance("SHA-256").digest(data)
                    .joinToString("") { byte -> "%02x".format(byte) }
            }
            val response = try {
                api.transcribeReadingSegment(
                    task.id,
                    JSONObject()
                        .put("audio_base64", audioBase64)
                        .put("mime_type", "audio/wav")
                        .put("format", "wav")
                        .put("duration_ms", durationMs.coerceIn(1, 605_000))
                        .put("size_bytes", data.size)
                        .put("sha256", digest)
                        .put("sequence_no", sequenceNo)
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so that the coroutine stops, instead of being reported
                // as a failed segment.
                if (error is CancellationException) throw error
                showNotice("第 $sequenceNo 段转写未完成；录音已保留，可重试。${error.message ?: "请求失败"}")
                return false
            }
            // If the user has switched tasks during the request, the response is dropped and false
            // is returned.
            if (selectedTask.value?.id != task.id) return false
            val detail = taskDetail(task, response)
            taskDetail.value = detail
            // If the response lists no segment with this sequence number, segment is null and the
            // else branch reports a generic failure.
            val segment = response.array("segments").objects()
                .firstOrNull { it.int("sequence_no") == sequenceNo }
            // True means the caller can move on: "succeeded" and "empty" both return true, while
            // "processing" and every other status return false.
            return when (segment?.string("status")) {
                "succeeded" -> {
                    true
                }
                "empty" -> {
                    showNotice("第 $sequenceNo 段没有识别到文字；可继续朗读")
                    true
                }
                "processing" -> {
                    showNotice("第 $sequenceNo 段仍在转写，请稍后重试")
                    false
                }
                else -> {
                    showNotice(
                        segment?.string("error_message")?.takeIf(String::isNotBlank)
                            ?: "第 $sequenceNo 段转写失败；录音已保留，可重试"
                    )
                    false
                }
            }
        } finally {
            bilingualReadingIsUploading.value = false
        }
    }
}

/**
 * On every early return and after the lock, the result goes to onFinished rather than being
 * returned.
 */
fun AppViewModel.submitBilingualReadingBatch(
    segments: List<Pair<ByteArray, Int>>,
    idempotencyKey: String,
    onFinished: (Boolean) -> Unit = {}
) {
    viewModelScope.launch {
        val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_bilingual_reading" }
            ?: run {
                showNotice("中英文阅读任务尚未加载")
                onFinished(false)
                return@launch
            }
        // Short segments are dropped one by one; for durations 12,000 and 8,000 ms only the first
        // is sent.
        val validSegments = segments.filter { (data, durationMs) ->
            data.size > 44 && durationMs >= 10_000
        }
        if (validSegments.isEmpty()) {
            showNotice("没有达到 10 秒的有效录音，暂不提交 AI")
            onFinished(false)
            return@launch
        }
        // The AI quota is checked before taking the mutex, so an exhausted quota never sets the
        // upload flag.
        if (!ensureAiQuotaAvailable()) {
            onFinished(false)
            return@launch
        }

        // This stays false unless a response arrives while the same task is still selected.
        var uploadSucceeded = false
        bilingualReadingUploadMutex.withLock {
            bilingualReadingIsUploading.value = true
            try {
                val segmentArray = JSONArray()
                validSegments.forEach { (data, durationMs) ->
                    val audioBase64 = withContext(Dispatchers.Default) {
                        Base64.encodeToString(data, Base64.NO_WRAP)
                    }
                    val digest = withContext(Dispatchers.Default) {
                        MessageDigest.getInstance("SHA-256").digest(data)
                            .joinToString("") { byte -> "%02x".format(byte) }
                    }
                    segmentArray.put(
                        JSONObject()
                            .put("audio_base64", audioBase64)
                            .put("mime_type", "audio/wav")
                            .put("format", "wav")
                            .put("duration_ms", durationMs.coerceIn(1, 605_000))
                            .put("size_bytes", data.size)
                            .put("sha256", digest)
                    )
                }
                // The total uses the raw durations, so it can exceed the sum of the clamped
                // per-segment duration_ms values; a single 700,000 ms segment sends 605,000 and a
                // total of 700,000.
                val totalDurationMs = validSegments.sumOf { it.second }
                val payload = JSONObject()
                    .put("segments", segmentArray)
                    .put("total_duration_ms", totalDurationMs)
                    .put("idempotency_key", idempotencyKey)
                // A null from guarded leaves uploadSucceeded false and skips to onFinished.
                val response = guarded { submitBilingualReadingBatchResponse(task, payload) } ?: return@withLock
                if (selectedTask.value?.id != task.id) return@withLock

                val detail = taskDetail(task, response)
                taskDetail.value = detail
                // The notice follows the status of the last segment in the rebuilt detail payload.
                val lastSegment = detail.payload.array("segments").objects().lastOrNull()
                when (lastSegment?.string("status")) {
                    "failed" -> showNotice("整轮阅读识别失败，本轮不会重复调用 AI；请终止后重新开始阅读")
                    "empty" -> showNotice("没有识别到有效朗读内容，请终止后重新开始阅读")
                    else -> showNotice("整轮阅读已完成 AI 分析，正在准备理解题目")
                }
                uploadSucceeded = true
                loadChildTasks(taskFilter.value)
            } finally {
                bilingualReadingIsUploading.value = false
            }
        }
        onFinished(uploadSucceeded)
    }
}

/**
 * This launches the suspend variant and does not wait for it.
 */
fun AppViewModel.finishBilingualReading() {
    viewModelScope.launch {
        finishBilingualReadingAndWait()
    }
}

suspend fun AppViewModel.finishBilingualReadingAndWait() {
    val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_bilingual_reading" }
        ?: run {
            showNotice("中英文阅读任务尚未加载")
            return
        }
    if (!ensureAiQuotaAvailable()) return
    // The session id defaults to 0 when the detail is missing or belongs to another task, giving
    // the key "android-reading-exam-0". Each session has a fixed key, so repeated finish calls for
    // it send the same key.
    val sessionId = taskDetail.value
        ?.takeIf { it.instanceId == task.id }
        ?.payload
        ?.obj("session")
        ?.int("id")
        ?: 0
    val response = guarded {
        api.finishReading(
            task.id,
            JSONObject().put("idempotency_key", "android-reading-exam-$sessionId"),
        )
    } ?: return
    if (selectedTask.value?.id != task.id) return
    taskDetail.value = taskDetail(task, response)
    // The notice is chosen by the phase in the newly stored detail.
    showNotice(
        when (taskDetail.value?.payload?.obj("state")?.string("phase")) {
            "quiz" -> "阅读完成，请开始答题"
            "failed" -> "本轮阅读未完成，可以重新开始一轮阅读"
            else -> "还需要继续完成阅读"
        }
    )
    loadChildTasks(taskFilter.value)
}

/**
 * onFinished runs on the early return and in the coroutine's finally, so the caller gets the
 * callback on every path.
 */
fun AppViewModel.abortBilingualReading(onFinished: () -> Unit = {}) {
    val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_bilingual_reading" }
        ?: run {
            showNotice("中英文阅读任务尚未加载")
            onFinished()
            return
        }
    viewModelScope.launch {
        try {
            val response = guarded { api.abortReading(task.id) } ?: return@launch
            if (selectedTask.value?.id != task.id) return@launch
            taskDetail.value = taskDetail(task, response)
            showNotice("本轮朗读已结束，按未完成处理")
            loadChildTasks(taskFilter.value)
        } finally {
            onFinished()
        }
    }
}

fun AppViewModel.answerBilingualReading(questionId: Int, selectedIndex: Int) {
    val task = selectedTask.value?.takeIf { it.builtinKind == "builtin_bilingual_reading" }
        ?: run {
            showNotice("中英文阅读任务尚未加载")
            return
        }
    viewModelScope.launch {
        val response = guarded {
            answerBilingualReadingResponse(task, questionId, selectedIndex)
        } ?: return@launch
        if (selectedTask.value?.id != task.id) return@launch
        val snapshot = response.obj("snapshot")
        // A non-empty snapshot becomes the detail; otherwise the whole answer response does.
        taskDetail.value = taskDetail(task, if (snapshot.length() > 0) snapshot else response)
        val result = response.obj("answer")
        showNotice(
            when {
                // Completion and failure are checked before this answer's correctness, so a final
                // correct answer that completes the quiz shows the completion notice.
                taskDetail.value?.payload?.obj("state")?.string("phase") == "completed" ->
                    "阅读理解通过，任务完成"
                taskDetail.value?.payload?.obj("state")?.string("phase") == "failed" ->
                    "本轮答题未达到通过分，可以重新开始一轮阅读"
                result.bool("correct") -> "回答正确"
                else -> "这题未答对，继续完成后面的题目"
            }
        )
        loadChildTasks(taskFilter.value)
    }
}

// ---- Piano practice ----

fun AppViewModel.syncPianoPractice() {
    // Both a selected task and its loaded detail are required, and the kind check uses the
    // detail's kind.
    val task = selectedTask.value ?: return
    val detail = taskDetail.value ?: return
    if (detail.kind != "builtin_piano_practice") {
        showNotice("当前任务不是电子钢琴练习")
        return
    }
    // A task counts as done if either the state flag or the session status says so, and then no
    // sync request is sent.
    if (detail.payload.obj("state").bool("completed") || detail.payload.obj("session").string("status") == "completed") {
        showNotice("本次练琴任务已经完成")
        return
    }
    viewModelScope.launch {
        val response = guarded { syncPianoPracticeResponse(task) } ?: return@launch
        if (selectedTask.value?.id != task.id) return@launch
        taskDetail.value = taskDetail(task, response)
        // Completion is read from the response through taskPayload, not from the stored detail.
        val state = taskPayload(task.builtinKind, response).obj("state")
        showNotice(if (state.bool("completed")) "练琴指标已全部达标，任务完成" else "练琴数据已同步")
        loadChildTasks(taskFilter.value)
    }
}

/**
 * Image bytes are read on Dispatchers.IO. On success they are submitted for instanceId and kind;
 * on failure the error message is shown, or a default text if the message is null.
 */
fun AppViewModel.readTaskImage(instanceId: Int, kind: String, uri: Uri) {
    viewModelScope.launch {
        runCatching {
            withContext(Dispatchers.IO) { readTaskImageBytes(uri) }
        }.onSuccess { data ->
            submitImage(instanceId, kind, data, true)
        }.onFailure { error ->
            showNotice(error.message ?: "图片读取失败，请重试")
        }
    }
}
