/*
 * Forwards the trimmed email and code to api.verifyEmail and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

/**
 * 邮箱验证请求，邮箱和验证码去除首尾空白。
 */
suspend fun AppViewModel.verifyEmailRequest(email: String, code: String): JSONObject {
    return api.verifyEmail(email.trim(), code.trim())
}
