/*
 * Reads a task's pending image file as JSON, giving null if reading or parsing fails.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal fun AppViewModel.openTaskPending(task: ChildTask): JSONObject? =
    runCatching { JSONObject(pendingImageFile(task.id).readText()) }.getOrNull()
