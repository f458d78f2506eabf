/*
 * Extension functions on AppViewModel drive a poetry task: one advances its study phase, the other
 * uploads a recorded spoken answer. Both read the selected task, call the api through guarded
 * inside viewModelScope, discard the response if another task was selected meanwhile, then replace
 * taskDetail and show a notice built from the returned state. Answer uploads share the
 * poetrySubmissionInFlight flag and idempotency keys stored in prefs.
 */
package com.draritro.yecircle

import android.util.Base64
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

fun AppViewModel.advancePoetryStudy() {
    val task = selectedTask.value ?: return
    viewModelScope.launch {
        val response = guarded { api.advancePoetryStudy(task.id) } ?: return@launch
        // The response arrives asynchronously, so it is dropped if the user switched tasks.
        if (selectedTask.value?.id != task.id) return@launch
        taskDetail.value = taskDetail(task, response)
        val payload = taskPayload(task.builtinKind, response)
        val state = payload.obj("state")
        showNotice(if (state.string("phase") == "quiz") "学习完成，请开始语音考试" else "已完成本首学习")
    }
}

fun AppViewModel.answerPoetry(questionId: Int, audio: ByteArray, durationMs: Int, format: String = "wav") {
    if (poetrySubmissionInFlight) return
    val task = selectedTask.value ?: return
    val existingDetail = taskDetail.value ?: return
    val session = existingDetail.payload.obj("session")
    val sessionId = session.int("id")
    if (audio.isEmpty()) {
        showNotice("录音数据为空")
        return
    }
    val submissionKey = TaskPresentation.submissionKey("poetry-$sessionId-$questionId", audio)
    // Resending the same recording for the same session and question reuses the stored key, and
    // the key is saved before sending.
    val idempotencyKey = prefs.getString(submissionKey, null)
        ?: "android-poetry-$sessionId-$questionId-${UUID.randomUUID()}"
    prefs.edit().putString(submissionKey, idempotencyKey).apply()
    val normalizedFormat = if (format.lowercase(Locale.US) == "mp3") "mp3" else "wav"
    // Duration is clamped to 1..31000 ms, so 0 becomes 1, and the SHA-256 digest is written as
    // lowercase two-digit hex.
    val payload = JSONObject()
        .put("audio_base64", Base64.encodeToString(audio, Base64.NO_WRAP))
        .put("mime_type", if (normalizedFormat == "mp3") "audio/mpeg" else "audio/wav")
        .put("format", normalizedFormat)
        .put("duration_ms", durationMs.coerceIn(1, 31_000))
        .put("size_bytes", audio.size)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) })
        .put("question_id", questionId)
        .put("idempotency_key", idempotencyKey)
    // Set before launching so a repeat call returns early, and cleared in finally even after early
    // returns.
    poetrySubmissionInFlight = true
    viewModelScope.launch {
        try {
            if (!ensureAiQuotaAvailable()) return@launch
            val response = guarded { api.answerPoetry(task.id, payload) } ?: return@launch
            if (selectedTask.value?.id != task.id) return@launch
            taskDetail.value = taskDetail(task, response)
            // A technical failure may be flagged at the top level or in state.last_result.
            if (response.bool("technical_failure") || taskPayload(task.builtinKind, response).obj("state").obj("last_result").bool("technical_failure")) {
                // Dropping the key makes the next attempt with this audio generate a fresh one.
                prefs.edit().remove(submissionKey).apply()
                showNotice(if (response.bool("can_retry")) "AI 识别失败，可以使用同一段录音重试" else "AI 识别失败，本题重试次数已用完")
            } else {
                val state = taskPayload(task.builtinKind, response).obj("state")
                showNotice(if (state.bool("complete")) { if (state.bool("passed")) "诗词任务通过，任务完成" else "诗词任务未达到通过分" } else "本题已完成，请继续下一题")
            }
        } finally {
            poetrySubmissionInFlight = false
        }
    }
}
