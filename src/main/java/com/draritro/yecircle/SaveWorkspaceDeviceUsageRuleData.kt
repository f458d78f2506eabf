/*
 * Saves a child's device usage rule through model.api and returns the JSON reply; load suspends,
 * so it must run inside a coroutine.
 */
package com.draritro.yecircle

import org.json.JSONArray
import org.json.JSONObject

internal class SaveWorkspaceDeviceUsageRuleData(
    private val model: AppViewModel,
    private val child: ChildProfile,
    private val enabled: Boolean,
    private val limit: Int?,
    private val points: Int?,
    private val apps: JSONArray
) {
    /**
     * A null limit or points is sent as 0, so a cleared field reaches the api as zero rather than
     * being left out.
     */
    suspend fun load(): JSONObject {
        return model.api.updateParentDeviceUsageRule(
            child.id,
            enabled,
            limit ?: 0,
            points ?: 0,
            apps
        )
    }
}
