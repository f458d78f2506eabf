/*
 * Deletes one task plan, addressed by both child id and plan id.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.deleteTaskPlan(child: ChildProfile, planId: Int): JSONObject {
    return api.deleteTaskPlan(child.id, planId)
}
