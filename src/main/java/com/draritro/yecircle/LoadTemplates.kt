/*
 * Fetches task templates as raw JSON; the call takes no arguments.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.loadTemplatesData(): JSONObject {
    return api.taskTemplates()
}
