/*
 * Fetches a child task's detail JSON from api using only its id.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.startNextTaskRoundDetail(task: ChildTask): JSONObject {
    return api.childTaskDetail(task.id)
}
