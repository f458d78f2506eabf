/*
 * Submits child setup: the trimmed name plus the current timezone value.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.completeChildSetupData(name: String): JSONObject {
    return api.setupChild(name.trim(), timezone.value)
}
