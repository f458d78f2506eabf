/*
 * Registers a trimmed account and an untrimmed password through the API, returning its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal suspend fun registerRequest(
    model: AppViewModel,
    account: String,
    password: String,
    selected: UserRole,
): JSONObject {
    // Any role other than PARENT maps to child, with a fixed nickname for each role.
    return model.api.register(
        account = account.trim(),
        password = password,
        role = if (selected == UserRole.PARENT) "parent" else "child",
        nickname = if (selected == UserRole.PARENT) "\u5bb6\u957f" else "\u5b69\u5b50",
        timezone = model.timezone.value
    )
}
