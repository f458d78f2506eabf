/*
 * Saves the selected server in private shared preferences and reads it back.
 */
package com.draritro.yecircle

import android.content.Context

class V4ServerStore(context: Context) {
    private val preferences = context.getSharedPreferences("ye_circle_server", Context.MODE_PRIVATE)

    fun getCurrent(): V4ServerDefinition {
        val base = preferences.getString("api_base_url", null)
        // Rebuilds the definition through V4ServerDirectory.definition, so the stored address is
        // validated again. Any failure returns the fallback server instead of throwing.
        if (!base.isNullOrBlank()) return runCatching {
            V4ServerDirectory.definition(base, preferences.getString("", "") ?: "", preferences.getString("name", "") ?: "", preferences.getString("region", "") ?: "", preferences.getString("status", "available") ?: "available", preferences.getBoolean("independent_data", true))
        }.getOrElse { V4ServerDirectory.fallback }
        return V4ServerDirectory.fallback
    }

    fun select(server: V4ServerDefinition) {
        // apply writes the change in the background.
        preferences.edit().putString("", server.id).putString("name", server.name).putString("region", server.region)
            .putString("api_base_url", server.apiBaseUrl).putString("status", server.status)
            .putBoolean("independent_data", server.independentData).apply()
    }
}
