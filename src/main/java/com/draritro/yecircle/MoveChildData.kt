/*
 * Sends a new child order to model.api as the list of child ids, in the list's order, and returns
 * the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class MoveChildData(
    private val model: AppViewModel,
    private val reordered: List<ChildProfile>
) {
    suspend fun load(): JSONObject {
        return model.api.reorderChildren(reordered.map { it.id })
    }
}
