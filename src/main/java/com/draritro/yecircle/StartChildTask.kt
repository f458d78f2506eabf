/*
 * Asks the api to start the given child task and returns its JSON response.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun AppViewModel.startSelectedTaskData(task: ChildTask): JSONObject = api.startTask(task.id)
