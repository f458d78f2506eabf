/*
 * Keeps parent alert toggles as an immutable key-to-flag map, read with a default of on and
 * written out as JSON.
 */
package com.draritro.yecircle

import org.json.JSONObject

data class ParentPushPreferences(
    val values: Map<String, Boolean> = defaultParentPushPreferences
) {
    /**
     * A key missing from the map counts as enabled.
     */
    fun enabled(key: String): Boolean = values[key] ?: true
    /**
     * Returns a new instance, and the map plus replaces any existing entry for that key.
     */
    fun withValue(key: String, enabled: Boolean) = copy(values = values + (key to enabled))
    fun asJson(): JSONObject = JSONObject().apply {
        values.forEach { (key, enabled) -> put(key, enabled) }
    }
}
