/*
 * Fetches child task detail JSON by id through the same api call as openTaskData.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun AppViewModel.startSelectedTaskBilingual(task: ChildTask): JSONObject = api.childTaskDetail(task.id)
