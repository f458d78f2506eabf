/*
 * Aborts a task's reading through the API and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

public suspend fun AppViewModel.abortBilingualReadingResponse(task: ChildTask): JSONObject =
    api.abortReading(task.id)
