/*
 * Starts a task by its id alone and returns the JSON response.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.openTaskPoetryRepair(task: ChildTask): JSONObject {
    return api.startTask(task.id)
}
