/*
 * Trims the email and requests a password reset through the API.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun passwordResetRequest(
    model: AppViewModel,
    email: String,
): JSONObject {
    return model.api.requestPasswordReset(email.trim())
}
