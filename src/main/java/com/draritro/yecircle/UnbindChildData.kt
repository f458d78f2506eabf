/*
 * Asks model.api to unbind the given child by its id and returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class UnbindChildData(
    private val model: AppViewModel,
    private val child: ChildProfile
) {
    suspend fun load(): JSONObject = model.api.unbindChild(child.id)
}
