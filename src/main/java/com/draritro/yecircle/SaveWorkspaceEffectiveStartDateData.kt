/*
 * Saves a child's effective start date through model.api's child settings update, passing the date
 * string unchanged, and returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class SaveWorkspaceEffectiveStartDateData(
    private val model: AppViewModel,
    private val child: ChildProfile,
    private val date: String
) {
    suspend fun load(): JSONObject {
        return model.api.updateParentChildSettings(
            child.id,
            date
        )
    }
}
