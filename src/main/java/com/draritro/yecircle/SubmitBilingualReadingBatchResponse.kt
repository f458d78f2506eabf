/*
 * Submits a batch JSON body for a task's reading and returns the API's reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

public suspend fun AppViewModel.submitBilingualReadingBatchResponse(task: ChildTask, body: JSONObject): JSONObject =
    api.submitReadingBatch(task.id, body)
