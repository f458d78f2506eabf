/*
 * Stages, uploads and reports on photos for the selected task, and sends math quiz answers, as
 * extensions that share AppViewModel state. A photo is compressed once. It is then either written
 * as a JSON record and held in pendingTaskImage, or uploaded. submitPendingImage decodes that
 * record and sends it back through submitImage as preparedInput, so it is not compressed again.
 * imageSubmitting and mathAnswerSubmitting allow one request at a time: each is set before the
 * coroutine launches and cleared in its finally block.
 */
package com.draritro.yecircle

import android.app.Application
import android.util.AtomicFile
import android.util.Base64
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * There is one file per instance, so staging again for the same instance replaces the earlier
 * record; for example, instance 42 maps to task-images/42.json.
 */
internal fun AppViewModel.pendingImageFile(instanceId: Int): File =
    File(getApplication<Application>().noBackupFilesDir, "task-images/$instanceId.json")

internal fun AppViewModel.discardPendingImage() {
    // Refuses while an upload runs, because submitImage may itself delete this file and clear
    // pendingTaskImage.
    if (imageSubmitting.value) return
    val pending = pendingTaskImage.value ?: return
    pendingImageFile(pending.int("instance_id")).delete()
    pendingTaskImage.value = null
}

internal fun AppViewModel.submitPendingImage() {
    val pending = pendingTaskImage.value ?: return
    // Sends only when the staged photo belongs to the open task; otherwise the record stays
    // staged.
    if (selectedTask.value?.id != pending.int("instance_id")) return
    // Decodes with the same NO_WRAP flag used when staging; these bytes are already compressed.
    val bytes = Base64.decode(pending.string("data"), Base64.NO_WRAP)
    submitImage(
        instanceId = pending.int("instance_id"),
        kind = pending.string("kind"),
        bytes = bytes,
        preparedInput = CompressedImage(bytes, pending.int("width"), pending.int("height")),
    )
}

internal fun AppViewModel.submitImage(
    instanceId: Int,
    kind: String,
    bytes: ByteArray,
    stageOnly: Boolean = false,
    preparedInput: CompressedImage? = null,
) {
    // A second call while one is running shows a notice and returns without launching anything.
    if (imageSubmitting.value) {
        showNotice("照片正在提交，请稍候")
        return
    }
    imageSubmitting.value = true
    viewModelScope.launch {
        // Re-read on each check, because the user may switch tasks while the coroutine suspends.
        val isCurrentTask: () -> Boolean = { selectedTask.value?.id == instanceId }
        try {
            // Captured before any suspension. It is null when another task is selected, which
            // later skips the detail refetch and the completion update.
            val task = selectedTask.value?.takeIf { it.id == instanceId }
            val currentTaskDetail = taskDetail.value?.takeIf { it.instanceId == instanceId }
            // With no matching image_config, the defaults are 512000 bytes, a 1280 px edge and
            // quality 80.
            val imageConfig = currentTaskDetail?.payload?.obj("image_config") ?: JSONObject()
            val maxBytes = imageConfig.int("max_bytes", 512_000)
            val maxEdge = imageConfig.int("max_edge", 1280)
            val quality = imageConfig.int("jpeg_quality", 80)
            val compressed =
                preparedInput ?: try {
                    withContext(Dispatchers.Default) {
                        V4ImageCompressor.compress(bytes, maxBytes, maxEdge, quality)
                    }
                } catch (_: Throwable) {
                    showNotice("图片压缩失败，请选择清晰的图片后重试")
                    return@launch
                }
            if (stageOnly) {
                // Keep the compressed photo on disk so it can be submitted later.
                val pending =
                    JSONObject()
                        .put("instance_id", instanceId)
                        .put("kind", kind)
                        .put("width", compressed.width)
                        .put("height", compressed.height)
                        .put("data", Base64.encodeToString(compressed.data, Base64.NO_WRAP))
                val saved =
                    withContext(Dispatchers.IO) {
                        runCatching {
                            val file = pendingImageFile(instanceId)
                            file.parentFile?.mkdirs()
                            // If the write fails, failWrite drops the partial output and the
                            // rethrow makes runCatching report failure, so saved is false.
                            AtomicFile(file).let { atomic ->
                                val output = atomic.startWrite()
                                try {
                                    output.write(pending.toString().toByteArray())
                                    atomic.finishWrite(output)
                                } catch (exception: Exception) {
                                    atomic.failWrite(output)
                                    throw exception
                                }
                            }
                        }
                    }.isSuccess
                if (!saved) {
                    showNotice("照片暂存失败，请检查存储空间")
                    return@launch
                }
                // The record is kept on disk either way, but it is shown as pending only if its
                // task is still selected.
                if (isCurrentTask()) pendingTaskImage.value = pending
                return@launch
            }
            val key = TaskPresentation.submissionKey("android-photo-$instanceId", compressed.data)
            val response =
                guarded {
                    // Lowercase hex SHA-256 of exactly the uploaded bytes, two digits per byte.
                    val hash = MessageDigest.getInstance("SHA-256").digest(compressed.data)
                        .joinToString("") { "%02x".format(it) }
                    api.submitImage(
                        instanceId = instanceId,
                        kind = kind,
                        bytes = compressed.data,
                        mimeType = compressed.mimeType,
                        width = compressed.width,
                        height = compressed.height,
                        sha256 = hash,
                        idempotencyKey = key,
                    )
                } ?: return@launch
            val upload = response.obj("upload")
            // For any status other than processing, the staged file is deleted and a
            // pendingTaskImage for this instance is cleared; while processing, both remain.
            if (upload.string("status") != "processing") {
                withContext(Dispatchers.IO) { pendingImageFile(instanceId).delete() }
                pendingTaskImage.value?.takeIf { it.int("instance_id") == instanceId }?.let {
                    pendingTaskImage.value = null
                }
            }
            val refreshed =
                if (task == null) {
                    null
                } else {
                    guarded { api.childTaskDetail(instanceId) }
                }
            // No state is written once another task is selected.
            if (!isCurrentTask()) return@launch
            // With fresh detail, taskIsCompleted decides completion; without it, the response
            // flags decide, for example an upload status of passed marks the task completed.
            if (task != null && refreshed != null) {
                val freshDetail = taskDetail(task, refreshed)
                taskDetail.value = freshDetail
                if (taskIsCompleted(task, freshDetail)) selectedTask.value = task.copy(status = "completed")
            } else if (task != null &&
                (
                    response.bool("completed") ||
                        response.obj("progress").bool("completed") ||
                        response.obj("upload").string("status") == "passed"
                )
            ) {
                selectedTask.value = task.copy(status = "completed")
            }
            // Messages read the last uploads entry of the refreshed payload; without a refetch,
            // status is empty and the generic message is shown.
            val refreshedPayload = if (task == null || refreshed == null) null else taskDetail.value?.payload
            val uploadRecord = refreshedPayload?.array("uploads")?.objects()?.lastOrNull()
            val status = uploadRecord?.string("status").orEmpty()
            // An AI call counts as started if it is flagged, or if ai_request_id is not blank.
            val aiCallStarted = uploadRecord?.bool("ai_call_started") == true || !uploadRecord?.string("ai_request_id").isNullOrBlank()
            val aiError =
                uploadRecord?.string("ai_error_code").orEmpty()
                    .ifBlank { uploadRecord?.string("error_code").orEmpty() }
            val errorSuffix = if (aiError.isBlank()) "" else "（$aiError）"
            val categoryName =
                when (kind) {
                    "arm-uploads" -> "臂力器"
                    "room-uploads" -> "卧室整理"
                    "toothbrush-uploads" -> "刷牙"
                    "jump-uploads" -> "跳绳"
                    else -> "图片任务"
                }
            showNotice(
                when (status) {
                    "unrecognized" -> "AI已完成识别，但无法确认本次${categoryName}记录，请上传新的图片"
                    "failed" -> "${if (aiCallStarted) "AI调用失败" else "AI尚未调用"}$errorSuffix，请稍后重试或上传新的图片"
                    "not_passed" -> "AI已完成识别，本次${categoryName}记录未达标，请上传新的图片"
                    "passed" -> "AI识别通过，${categoryName}任务已完成"
                    "processing" -> "已提交 AI 识别，正在同步结果"
                    "recognized" -> "本次记录有效，已更新今日累计次数；尚未达到全部完成条件"
                    else -> "已提交 AI 识别，结果会同步到任务记录"
                },
            )
            // Reloads the list with the current filter, so list status matches the updated detail.
            loadChildTasks(taskFilter.value)
        } finally {
            imageSubmitting.value = false
        }
    }
}

internal fun AppViewModel.answerMath(questionId: Int, option: Int) {
    if (mathAnswerSubmitting.value) return
    val currentTaskDetail = taskDetail.value ?: return
    // The selected task must match the loaded detail; otherwise no answer is sent.
    val task = selectedTask.value?.takeIf { it.id == currentTaskDetail.instanceId } ?: return
    val payload = currentTaskDetail.payload
    // Quiz data may sit under math_quiz or directly in the payload; an empty math_quiz falls back
    // to the payload for the session id.
    val mathQuiz = payload.obj("math_quiz").takeIf { it.length() > 0 } ?: payload
    mathAnswerSubmitting.value = true
    viewModelScope.launch {
        try {
            guarded {
                api.submitMathAnswer(
                    instanceId = currentTaskDetail.instanceId,
                    questionId = questionId,
                    option = option,
                    sessionId = mathQuiz.obj("session").int("id"),
                )
            } ?: return@launch
            // The refetch runs only after the answer call succeeds.
            val refreshed = guarded { api.childTaskDetail(currentTaskDetail.instanceId) } ?: return@launch
            // The detail is replaced only if the same task is still selected.
            if (selectedTask.value?.id == task.id) taskDetail.value = taskDetail(task, refreshed)
            loadChildTasks(taskFilter.value)
        } finally {
            mathAnswerSubmitting.value = false
        }
    }
}
