/*
 * Sends the requested parent name and zone unchanged to model.api's parent update and returns the
 * JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class UpdateParentProfileData(
    private val model: AppViewModel,
    private val requestedName: String,
    private val requestedZone: String
) {
    suspend fun load(): JSONObject {
        return model.api.updateParent(requestedName, requestedZone)
    }
}
