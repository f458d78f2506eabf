/*
 * Saves a child's task plan: creates when editing is null, otherwise updates editing.id.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.createPlan(editing: TaskPlan?, child: ChildProfile, body: JSONObject): JSONObject {
    return if (editing == null) api.createTaskPlan(child.id, body) else api.updateTaskPlan(child.id, editing.id, body)
}
