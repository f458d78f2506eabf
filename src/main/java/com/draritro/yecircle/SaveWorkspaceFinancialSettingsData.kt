/*
 * Saves a child's savings, credit and multiplier settings through model.api and returns the JSON
 * reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class SaveWorkspaceFinancialSettingsData(
    private val model: AppViewModel,
    private val child: ChildProfile,
    private val savings: String,
    private val credit: String,
    private val multiplier: String
) {
    /**
     * All three values go out as the strings given, with no parsing or range check here.
     */
    suspend fun load(): JSONObject {
        return model.api.updateParentFinancialSettings(
            child.id,
            savings,
            credit,
            multiplier
        )
    }
}
