/*
 * Sends both passwords untrimmed to the model's API and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun changePasswordRequest(
    model: AppViewModel,
    currentPassword: String,
    newPassword: String,
): JSONObject {
    return model.api.changePassword(currentPassword, newPassword)
}
