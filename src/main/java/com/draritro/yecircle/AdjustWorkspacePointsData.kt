/*
 * Sends one signed points adjustment for a child through model.api and returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class AdjustWorkspacePointsData(
    private val model: AppViewModel,
    private val child: ChildProfile,
    private val increase: Boolean,
    private val value: Int?
) {
    suspend fun load(): JSONObject {
        // A null value throws here before any request; with increase false and value 5, the api
        // receives -5.
        val signedAmount = if (increase) value!! else -value!!
        return model.api.adjustParentPoints(
            child.id,
            signedAmount
        )
    }
}
