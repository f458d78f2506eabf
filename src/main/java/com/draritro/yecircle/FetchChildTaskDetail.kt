/*
 * Loads the detail JSON for a child task from the api by its id.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun AppViewModel.openTaskData(task: ChildTask): JSONObject = api.childTaskDetail(task.id)
