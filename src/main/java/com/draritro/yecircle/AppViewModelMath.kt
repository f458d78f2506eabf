/*
 * Keeps a locally saved draft of a math word-problem task and moves it through answering, batch
 * submission and interruption tracking. Each entry point re-reads the selected task's detail
 * payload and works out the session id and question count from it. An in-memory draft is reused
 * only when its instance, session and count all match; otherwise a fresh draft is built. Every
 * change goes into mathWordDraft and is then written to prefs as JSON under a per-instance key,
 * which loadMathWordProblemDraft reads back. markMathWordProblemBackground raises the interruption
 * count and sets a pending flag, and consumePendingMathWordProblemReturn later clears that flag
 * and either warns the user or invalidates and restarts the session.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Returns an empty string when there is no draft or no answer stored for this id.
 */
internal fun AppViewModel.mathWordProblemAnswer(questionId: Int): String =
    mathWordDraft.value?.answers?.get(questionId).orEmpty()

internal fun AppViewModel.beginMathWordProblemAnswering() {
    val task = selectedTask.value
    val detail = taskDetail.value
    if (task?.builtinKind != "builtin_math_word_problem" || detail == null) {
        showNotice("数学应用题尚未开始")
        return
    }
    // The taskPayload result is used only when it is a non-empty object; otherwise the raw detail
    // payload is used. The other entry points repeat this fallback.
    val payload = taskPayload(task.builtinKind, detail.payload).takeIf { it.length() > 0 } ?: detail.payload
    val state = payload.obj("state")
    val questions = payload.array("questions").objects()
    val sessionId = payload.obj("session").int("id")
    // When the state has no total_count, the number of questions in the payload is used instead.
    val count = state.int("total_count", questions.size)
    if (sessionId <= 0 || count <= 0) {
        showNotice("数学应用题尚未开始")
        return
    }
    // A draft from another instance, session or question count is replaced rather than merged, and
    // saving it overwrites the stored entry because the prefs key depends only on the instance id.
    val restored = mathWordDraft.value
        ?.takeIf { it.instanceId == task.id && it.sessionId == sessionId && it.totalCount == count }
        ?: MathWordProblemDraft(task.id, sessionId, count, questions = mathWordDraftQuestions(questions))
    // The cursor resumes at the first question with a blank answer. For example, if questions 0
    // and 1 have answers and question 2 does not, it resumes at index 2. When every question is
    // answered, the stored index is kept, clamped to 0..count, where count means past the last
    // question.
    val firstUnanswered = questions.indexOfFirst { restored.answers[it.int("id")].orEmpty().isBlank() }
    mathWordDraft.value = restored.copy(
        currentIndex = if (firstUnanswered >= 0) firstUnanswered else restored.currentIndex.coerceIn(0, count),
        questions = restored.questions.ifEmpty { mathWordDraftQuestions(questions) },
        isAnswering = true,
        updatedAt = System.currentTimeMillis()
    )
    // The draft is saved before the live answering flag is raised.
    mathWordDraft.value?.let { saveMathWordProblemDraft(it) }
    mathWordAnswering.value = true
}

internal fun AppViewModel.stopMathWordProblemAnswering() {
    mathWordAnswering.value = false
    mathWordDraft.value?.let {
        // Only the timestamp changes here; the draft's own isAnswering value is saved as it is.
        val draft = it.copy(updatedAt = System.currentTimeMillis()); mathWordDraft.value = draft; saveMathWordProblemDraft(draft)
    }
}

/**
 * Autosave path: it fails silently without a notice, keeps blank and untrimmed text, and never
 * moves the cursor.
 */
internal fun AppViewModel.updateMathWordProblemDraftAnswer(questionId: Int, answer: String) {
    val task = selectedTask.value ?: return
    if (task.builtinKind != "builtin_math_word_problem") return
    val detail = taskDetail.value ?: return
    val payload = taskPayload(task.builtinKind, detail.payload).takeIf { it.length() > 0 } ?: detail.payload
    val state = payload.obj("state")
    val questions = payload.array("questions").objects()
    val sessionId = payload.obj("session").int("id")
    val count = state.int("total_count", questions.size)
    if (sessionId <= 0 || count <= 0) return
    val draft = mathWordDraft.value?.takeIf {
        it.instanceId == task.id && it.sessionId == sessionId && it.totalCount == count
    } ?: MathWordProblemDraft(task.id, sessionId, count, questions = mathWordDraftQuestions(questions))
    mathWordDraft.value = draft.copy(
        answers = draft.answers + (questionId to answer.take(12000)),
        questions = draft.questions.ifEmpty { mathWordDraftQuestions(questions) },
        isAnswering = draft.isAnswering || mathWordAnswering.value,
        updatedAt = System.currentTimeMillis()
    )
    mathWordDraft.value?.let { saveMathWordProblemDraft(it) }
}

/**
 * Returns false and shows a notice when the answer cannot be recorded. Callers can use the result
 * to decide whether to move to the next question.
 */
internal fun AppViewModel.recordMathWordProblemAnswer(questionId: Int, answer: String): Boolean {
    val task = selectedTask.value
    val detail = taskDetail.value
    if (task?.builtinKind != "builtin_math_word_problem" || detail == null) { showNotice("数学应用题尚未开始"); return false }
    val payload = taskPayload(task.builtinKind, detail.payload).takeIf { it.length() > 0 } ?: detail.payload
    val state = payload.obj("state")
    val sessionId = payload.obj("session").int("id")
    val questions = payload.array("questions").objects()
    val count = state.int("total_count", questions.size)
    // The answer is trimmed and cut to 12000 characters, the same limit used by the autosave path
    // and the submission.
    val normalized = answer.trim().take(12000)
    if (sessionId <= 0 || count <= 0) { showNotice("数学应用题尚未开始"); return false }
    if (normalized.isEmpty()) { showNotice("请先完成当前题，再进入下一题"); return false }
    val questionIndex = questions.indexOfFirst { it.int("id") == questionId }
    if (questionIndex < 0) { showNotice("当前题目已更新，请重新打开任务"); return false }
    val draft = mathWordDraft.value?.takeIf {
        it.instanceId == task.id && it.sessionId == sessionId && it.totalCount == count
    } ?: MathWordProblemDraft(task.id, sessionId, count, questions = mathWordDraftQuestions(questions))
    mathWordDraft.value = draft.copy(
        answers = draft.answers + (questionId to normalized),
        questions = draft.questions.ifEmpty { mathWordDraftQuestions(questions) },
        currentIndex = maxOf(draft.currentIndex, questionIndex + 1).coerceAtMost(count),
        isAnswering = true,
        updatedAt = System.currentTimeMillis()
    )
    mathWordDraft.value?.let { saveMathWordProblemDraft(it) }
    return true
}

internal fun AppViewModel.submitMathWordProblemBatch() {
    // Blocks a second submission while one is still in flight.
    if (mathWordSubmitting.value) return
    val task = selectedTask.value
    val detail = taskDetail.value
    if (task?.builtinKind != "builtin_math_word_problem" || detail == null) { showNotice("数学应用题尚未开始"); return }
    val payload = taskPayload(task.builtinKind, detail.payload).takeIf { it.length() > 0 } ?: detail.payload
    val state = payload.obj("state")
    val sessionId = payload.obj("session").int("id")
    val questions = payload.array("questions").objects()
    val count = state.int("total_count", questions.size)
    val draft = mathWordDraft.value?.takeIf {
        it.instanceId == task.id && it.sessionId == sessionId && it.totalCount == count
    }
    if (sessionId <= 0 || count <= 0 || draft == null) { showNotice("请先完成整套题，再提交统一分析"); return }
    // The size check alone is not enough because answers may hold ids that are not in the current
    // question list, so the next line checks each listed question.
    if (draft.answers.size < count) { showNotice("每道题都需要填写答案"); return }
    if (questions.any { draft.answers[it.int("id")].orEmpty().isBlank() }) { showNotice("每道题都需要填写答案"); return }
    // Entries follow the payload's question order, and sequence_no is 1-based.
    val answers = JSONArray(); questions.forEachIndexed { index, question ->
        answers.put(JSONObject().put("question_id", question.int("id")).put("sequence_no", index + 1)
            .put("answer", draft.answers[question.int("id")].orEmpty().trim().take(12000)))
    }
    // Checked before any key is created or any network call is made.
    if (TaskPresentation.interruptionInvalid(draft.interruptionCount)) { showNotice("本轮已作废，请重新开始"); return }
    // The same answer set reuses its stored submission key so a retry is recognised as the same submission.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(answers.toString().toByteArray()).joinToString("") { "%02x".format(it) }
    val fingerprint = "math_submission_$sessionId-$digest"
    // The also call binds to the generated key, so prefs are written only when no key was stored
    // for this fingerprint.
    val submissionKey = prefs.getString(fingerprint, null) ?: "android-math-word-$sessionId-${UUID.randomUUID()}"
        .also { prefs.edit().putString(fingerprint, it).apply() }
    // Set before the launch and cleared in finally, so every early return inside the coroutine
    // releases it.
    mathWordSubmitting.value = true
    viewModelScope.launch {
        try {
            val fresh = guarded { api.childTaskDetail(task.id) } ?: return@launch
            // The user may have switched tasks while the request was running; in that case the
            // result is dropped.
            if (selectedTask.value?.id != task.id) return@launch
            val freshState = taskPayload(task.builtinKind, fresh).obj("state")
            // If the server already reports the task complete, the detail is refreshed and the
            // local draft dropped without submitting again.
            if (freshState.bool("complete")) { taskDetail.value = taskDetail(task, fresh); clearMathWordProblemDraft(task.id); return@launch }
            if (!ensureAiQuotaAvailable()) return@launch
            val response = guarded {
                api.submitMathWordProblemBatch(task.id, sessionId, answers, draft.interruptionCount, submissionKey)
            } ?: return@launch
            // The stored key is removed even if the user has left the task, so the next retry gets
            // a new submission key.
            if (response.bool("technical_failure")) prefs.edit().remove(fingerprint).apply()
            if (selectedTask.value?.id != task.id) return@launch
            taskDetail.value = taskDetail(task, response)
            val resultState = taskPayload(task.builtinKind, response).obj("state")
            // After a technical failure the draft and its answers stay saved and only answering
            // stops.
            if (response.bool("technical_failure")) {
                stopMathWordProblemAnswering()
                showNotice("整套题 AI 分析失败，答案仍保留，可以重试")
            } else if (resultState.bool("complete")) {
                clearMathWordProblemDraft(task.id)
                showNotice(if (resultState.bool("passed")) "整套题分析通过，任务完成" else "整套题分析完成，本轮未达到通过分")
                loadChildTasks(taskFilter.value)
            } else {
                // In this branch the result is neither failed nor complete, so the draft is kept
                // for a later retry.
                showNotice("已提交，正在确认分析结果；答案已保留，可稍后重试查询")
            }
        } finally {
            mathWordSubmitting.value = false
        }
    }
}

internal fun AppViewModel.clearMathWordProblemAlert() {
    mathWordAlert.value = null
}

/**
 * Each instance has one key, so a draft for a new session overwrites the older one.
 */
internal fun AppViewModel.mathWordProblemDraftKey(instanceId: Int): String =
    "math_word_problem_draft_$instanceId"

/**
 * sequence numbers are 1-based positions in the given list.
 */
internal fun AppViewModel.mathWordDraftQuestions(questions: List<JSONObject>): List<MathWordProblemDraftQuestion> =
    questions.mapIndexed { index, question ->
        MathWordProblemDraftQuestion(
            question.int("id"),
            index + 1,
            question.string("prompt_text", "题目"),
            question.string("instruction_text")
        )
    }

internal fun AppViewModel.loadMathWordProblemDraft(
    instanceId: Int,
    sessionId: Int,
    totalCount: Int,
    questionSnapshot: List<JSONObject> = emptyList()
): MathWordProblemDraft? {
    // The in-memory state is cleared first, so every early return leaves no draft and answering
    // off.
    mathWordDraft.value = null
    mathWordAnswering.value = false
    if (instanceId <= 0 || sessionId <= 0 || totalCount <= 0) return null
    val raw = prefs.getString(mathWordProblemDraftKey(instanceId), null) ?: return null
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    // A stored draft from another session or with another question count is ignored, but it is not
    // removed from prefs.
    if (json.int("instance_id") != instanceId || json.int("session_id") != sessionId ||
        json.int("total_count") != totalCount
    ) return null

    val answers = buildMap {
        val answersJson = json.obj("answers")
        val iterator = answersJson.keys()
        while (iterator.hasNext()) {
            val rawKey = iterator.next()
            // Keys that do not parse as integers are skipped.
            val questionId = rawKey.toIntOrNull() ?: continue
            put(questionId, answersJson.string(rawKey).take(12000))
        }
    }
    val questions = json.array("questions").objects().map {
        MathWordProblemDraftQuestion(
            id = it.int("id"),
            sequenceNo = it.int("sequence_no"),
            prompt = it.string("prompt"),
            instruction = it.string("instruction")
        )
    }
    val draft = MathWordProblemDraft(
        instanceId = instanceId,
        sessionId = sessionId,
        totalCount = totalCount,
        currentIndex = json.int("current_index").coerceIn(0, totalCount),
        answers = answers,
        questions = questions.ifEmpty { mathWordDraftQuestions(questionSnapshot) },
        interruptionCount = json.int("interruption_count").coerceIn(0, 4),
        updatedAt = json.optLong("updated_at", 0L),
        isAnswering = json.bool("is_answering")
    )
    // A stored draft with no question list is filled in from the snapshot and saved again once.
    if (questions.isEmpty() && questionSnapshot.isNotEmpty()) saveMathWordProblemDraft(draft)
    mathWordDraft.value = draft
    // The live answering flag is restored from the stored draft.
    mathWordAnswering.value = draft.isAnswering
    return draft
}

internal fun AppViewModel.saveMathWordProblemDraft(draft: MathWordProblemDraft) {
    val answers = JSONObject()
    // JSON object keys must be strings, so question ids are written as text and parsed back with
    // toIntOrNull on load.
    draft.answers.forEach { (questionId, answer) -> answers.put(questionId.toString(), answer) }
    val questions = JSONArray()
    draft.questions.forEach {
        questions.put(
            JSONObject()
                .put("id", it.id)
                .put("sequence_no", it.sequenceNo)
                .put("prompt", it.prompt)
                .put("instruction", it.instruction)
        )
    }
    prefs.edit().putString(
        mathWordProblemDraftKey(draft.instanceId),
        JSONObject()
            .put("instance_id", draft.instanceId)
            .put("session_id", draft.sessionId)
            .put("total_count", draft.totalCount)
            .put("current_index", draft.currentIndex)
            .put("answers", answers)
            .put("questions", questions)
            .put("interruption_count", draft.interruptionCount)
            .put("is_answering", draft.isAnswering)
            .put("updated_at", draft.updatedAt)
            .toString()
    ).apply()
}

internal fun AppViewModel.clearMathWordProblemDraft(instanceId: Int) {
    prefs.edit().remove(mathWordProblemDraftKey(instanceId)).apply()
    mathWordDraft.value = null
    mathWordAnswering.value = false
}

internal fun AppViewModel.markMathWordProblemBackground() {
    val draft = mathWordDraft.value ?: return
    // Only one interruption is counted per background event until
    // consumePendingMathWordProblemReturn clears the in-memory marker. The count stops at 4.
    if (!draft.isAnswering || mathWordProblemBackgroundMarked) return
    val marked = draft.copy(
        interruptionCount = (draft.interruptionCount + 1).coerceAtMost(4),
        updatedAt = System.currentTimeMillis()
    )
    mathWordDraft.value = marked
    saveMathWordProblemDraft(marked)
    mathWordProblemBackgroundMarked = true
    // This persisted flag lets a later return still see the pending interruption if the in-memory
    // marker was reset.
    prefs.edit().putBoolean("math_word_problem_pending_background", true).apply()
}

/**
 * Both flags are cleared before acting, so each background event is handled only once.
 */
internal fun AppViewModel.consumePendingMathWordProblemReturn(task: ChildTask, math: JSONObject) {
    val draft = mathWordDraft.value?.takeIf { it.instanceId == task.id } ?: return
    val pendingReturn = mathWordProblemBackgroundMarked ||
        prefs.getBoolean("math_word_problem_pending_background", false)
    if (!pendingReturn) return
    mathWordProblemBackgroundMarked = false
    prefs.edit().putBoolean("math_word_problem_pending_background", false).apply()
    val latestDraft = mathWordDraft.value ?: return
    // The fourth recorded leave reaches the cap and takes the invalidation path; counts 1 to 3
    // only show a warning with the count.
    if (latestDraft.interruptionCount >= 4) {
        // Too many interruptions: the session is invalidated on the server and the task restarted.
        mathWordAnswering.value = false
        mathWordAlert.value = "本次答题无效，请重新回答整套题。"
        viewModelScope.launch {
            // The steps run in order: invalidate on the server, clear the draft, then start the
            // task. If invalidation returns null, the draft stays and nothing is restarted, though
            // the alert is already shown.
            val invalidatedSession = guarded {
                api.invalidateMathWordProblem(task.id, latestDraft.sessionId, latestDraft.interruptionCount)
            } ?: return@launch
            clearMathWordProblemDraft(task.id)
            val restarted = guarded { api.startTask(task.id) } ?: return@launch
            if (selectedTask.value?.id == task.id) {
                val detail = taskDetail(task, restarted)
                taskDetail.value = detail
                val started = taskPayload(task.builtinKind, restarted)
                // The draft was just cleared, so this load finds nothing stored and leaves
                // mathWordDraft null. The next begin call then builds a fresh draft for the new
                // session.
                loadMathWordProblemDraft(
                    instanceId = task.id,
                    sessionId = started.obj("session").int("id"),
                    totalCount = started.obj("state").int("total_count", started.array("questions").length()),
                    questionSnapshot = started.array("questions").objects()
                )
                // This notice appears only when the invalidation response is an empty object.
                if (invalidatedSession.length() == 0) {
                    showNotice("本次答题已作废，请重新回答整套题")
                }
            }
        }
    } else {
        mathWordAlert.value = "检测到你离开了答题页面，这是第 ${latestDraft.interruptionCount} 次。" +
            "答题过程中请保持应用在前台；累计超过 3 次离开后，本轮本地答案将作废，需要重新开始。"
    }
}

/**
 * Called when the user returns; it does nothing unless a math word-problem task with loaded detail
 * is selected.
 */
internal fun AppViewModel.handleMathWordProblemReturn() {
    val task = selectedTask.value ?: return
    if (task.builtinKind != "builtin_math_word_problem") return
    consumePendingMathWordProblemReturn(
        task,
        taskDetail.value?.let { taskPayload(task.builtinKind, it.payload).takeIf { payload -> payload.length() > 0 } ?: it.payload } ?: return
    )
}
