/*
 * Registers by mobile number and SMS code through the API, trimming both but not the password.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun registerSmsRequest(
    model: AppViewModel,
    mobile: String,
    code: String,
    password: String,
    selected: UserRole,
): JSONObject {
    // Non-PARENT roles become child, with the nickname set by role and the timezone taken from the
    // model.
    return model.api.registerSms(
        mobile = mobile.trim(),
        smsCode = code.trim(),
        password = password,
        role = if (selected == UserRole.PARENT) "parent" else "child",
        nickname = if (selected == UserRole.PARENT) "\u5bb6\u957f" else "\u5b69\u5b50",
        timezone = model.timezone.value
    )
}
