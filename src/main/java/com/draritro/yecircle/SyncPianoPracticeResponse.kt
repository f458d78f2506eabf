/*
 * Asks the API to sync a task's piano practice and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

public suspend fun AppViewModel.syncPianoPracticeResponse(task: ChildTask): JSONObject = api.syncPiano(task.id)
