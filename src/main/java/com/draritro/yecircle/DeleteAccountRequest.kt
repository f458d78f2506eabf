/*
 * Passes the password to the API and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun deleteAccountRequest(
    model: AppViewModel,
    password: String,
): JSONObject {
    return model.api.deleteAccount(password)
}
