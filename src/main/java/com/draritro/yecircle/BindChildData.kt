/*
 * Asks model.api to bind a child by name and code, trimming surrounding whitespace from both, and
 * returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class BindChildData(
    private val model: AppViewModel,
    private val name: String,
    private val code: String
) {
    suspend fun load(): JSONObject = model.api.bindChild(name.trim(), code.trim())
}
