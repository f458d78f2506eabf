/*
 * Runs the answer, next-element and restart actions of a new-element task from the view model. All
 * three share the newElementSubmitting flag, so a second tap is ignored while a request is in
 * flight. The flag is cleared in finally, even when a guarded call yields null and the coroutine
 * returns early. Each action re-checks the selected task before writing taskDetail, so a response
 * arriving after the user switched tasks is dropped.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

// Uses the nested "new_element" object when present and non-empty, otherwise the whole response.
fun newElementSnapshot(response: JSONObject): JSONObject {
    return response.optJSONObject("new_element")?.takeIf { it.length() > 0 } ?: response
}

internal fun AppViewModel.answerNewElement(elementIndices: List<Int>, compoundIndex: Int) {
    if (newElementSubmitting.value) return
    val detail = taskDetail.value ?: return
    // The answer is sent only if the loaded detail belongs to the currently selected task; a stale
    // detail silently cancels the submission.
    val task = selectedTask.value?.takeIf { it.id == detail.instanceId } ?: return
    val question = detail.payload.obj("question")
    newElementSubmitting.value = true
    viewModelScope.launch {
        try {
            val response = guarded {
                api.submitNewElement(
                    task.id,
                    question.int("id"),
                    elementIndices,
                    compoundIndex,
                    "android-new-element-${task.id}-${UUID.randomUUID()}",
                )
            } ?: return@launch
            // After submitting, the full child-task detail is fetched again, and the screen is
            // built from that instead of from the submit response.
            val freshDetail = guarded { api.childTaskDetail(task.id) } ?: return@launch
            if (selectedTask.value?.id != task.id) return@launch
            taskDetail.value = taskDetail(task, freshDetail)
            val state = taskDetail.value?.payload?.obj("state")
            // Only a round reported complete shows the score notice and reloads the child task
            // list with the current filter.
            if (state?.bool("complete") == true) {
                val score = state.int("score")
                val message = if (state.bool("passed")) {
                    "新元素任务通过，得分 $score 分"
                } else {
                    "本轮结束，得分 $score 分，未达到通过分"
                }
                showNotice(message)
                loadChildTasks(taskFilter.value)
            }
        } finally {
            newElementSubmitting.value = false
        }
    }
}

internal fun AppViewModel.advanceNewElement() {
    if (newElementSubmitting.value) return
    val task = selectedTask.value ?: return
    newElementSubmitting.value = true
    viewModelScope.launch {
        try {
            val response = guarded { api.nextNewElement(task.id) } ?: return@launch
            if (selectedTask.value?.id != task.id) return@launch
            val element = newElementSnapshot(response)
            // The snapshot is wrapped under "new_element" so taskDetail finds it in that key even
            // when the server returned it unwrapped.
            taskDetail.value = taskDetail(task, JSONObject().put("new_element", element))
        } finally {
            newElementSubmitting.value = false
        }
    }
}

internal fun AppViewModel.restartNewElement() {
    if (newElementSubmitting.value) return
    val task = selectedTask.value ?: return
    newElementSubmitting.value = true
    viewModelScope.launch {
        try {
            // The start response matters only for being non-null; the fresh detail comes from a
            // separate fetch.
            guarded { api.startTask(task.id) } ?: return@launch
            val detail = guarded { api.childTaskDetail(task.id) } ?: return@launch
            if (selectedTask.value?.id == task.id) {
                taskDetail.value = taskDetail(task, detail)
            }
        } finally {
            newElementSubmitting.value = false
        }
    }
}
