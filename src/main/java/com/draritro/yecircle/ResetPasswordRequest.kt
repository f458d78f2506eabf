/*
 * Trims the email and code, then sends them to the API with the untrimmed new password.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun resetPasswordRequest(
    model: AppViewModel,
    email: String,
    code: String,
    newPassword: String,
): JSONObject {
    return model.api.resetPassword(email.trim(), code.trim(), newPassword)
}
