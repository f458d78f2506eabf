/*
 * Submits a full set of element-match selections for the task currently shown, then refreshes that
 * task's detail and reports the score. A submitting flag blocks overlapping submits and is always
 * cleared in finally. The refreshed detail is applied only if the same task is still selected, and
 * the child task list is then reloaded with the current filter.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch

fun AppViewModel.submitElementMatch(matches: List<ElementMatchSelection>) {
    if (elementMatchSubmitting.value) return
    val detail = taskDetail.value ?: return
    // The selected task must match the detail's instance id, so a detail left over from another
    // task stops the submit.
    val expectedTask = selectedTask.value?.takeIf { it.id == detail.instanceId } ?: return
    // Exactly 10 pairs are required, so 9 or 11 only show the notice and never reach the API.
    if (matches.size != 10) {
        showNotice("请完成全部 10 组匹配后再提交")
        return
    }
    elementMatchSubmitting.value = true
    viewModelScope.launch {
        try {
            val response = guarded {
                api.submitElementMatchBatch(
                    detail.instanceId,
                    matches,
                    "android-element-batch-${detail.instanceId}-${UUID.randomUUID()}"
                )
            } ?: return@launch

            val freshDetail = guarded {
                api.childTaskDetail(detail.instanceId)
            } ?: return@launch
            // Only apply the refreshed detail if the same task is still selected
            val current = selectedTask.value ?: return@launch
            if (current.id != expectedTask.id) return@launch
            taskDetail.value = taskDetail(expectedTask, freshDetail)

            val state = taskPayload(expectedTask.builtinKind, freshDetail).obj("state")
            val score = state.int("score")
            val passingScore = state.int("passing_score", 80)
            val message = if (response.bool("passed")) {
                "元素对对碰通过，得分 $score 分"
            } else {
                "本轮得分 $score 分，未达到 $passingScore 分通过线，可重新开始"
            }
            showNotice(message)
            val filter = taskFilter.value
            loadChildTasks(filter)
        } finally {
            elementMatchSubmitting.value = false
        }
    }
}
