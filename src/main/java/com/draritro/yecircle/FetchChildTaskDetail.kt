package com.draritro.yecircle

import org.json.JSONObject

/**
 * Thin wrapper so callers pass the task rather than its id; failures propagate to the caller.
 */
private suspend fun fetchChildTaskDetail(model: AppViewModel, task: ChildTask): JSONObject = model.api.childTaskDetail(task.id)
