/*
 * Saves a child's sleep period through model.api and returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class SaveWorkspaceSleepPeriodData(
    private val model: AppViewModel,
    private val child: ChildProfile,
    private val start: String,
    private val end: String
) {
    /**
     * Start and end are passed in that order as raw strings, with no check of their format or
     * which comes first.
     */
    suspend fun load(): JSONObject {
        return model.api.updateParentSleepPeriod(
            child.id,
            start,
            end
        )
    }
}
