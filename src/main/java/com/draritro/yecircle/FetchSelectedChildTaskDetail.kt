package com.draritro.yecircle

import org.json.JSONObject

/**
 * Same call as the unselected variant; any exception from the API reaches the caller unchanged.
 */
private suspend fun fetchChildTaskDetail(model: AppViewModel, task: ChildTask): JSONObject = model.api.childTaskDetail(task.id)
