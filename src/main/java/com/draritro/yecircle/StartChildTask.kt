package com.draritro.yecircle

import org.json.JSONObject

/**
 * Starts the task on the server by id and returns the raw JSON response without checking it.
 */
private suspend fun startChildTask(model: AppViewModel, task: ChildTask): JSONObject = model.api.startTask(task.id)
