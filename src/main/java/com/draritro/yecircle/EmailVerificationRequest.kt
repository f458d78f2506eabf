/*
 * Trims the email and asks the API to send a verification message.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun emailVerificationRequest(
    model: AppViewModel,
    email: String,
): JSONObject {
    return model.api.sendEmailVerification(email.trim())
}
