/*
 * Forwards the trimmed mobile and code to api.smsLogin and returns its JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

/**
 * 短信验证码登录请求，手机号和验证码去除首尾空白。
 */
suspend fun AppViewModel.smsLoginRequest(mobile: String, code: String): JSONObject {
    return api.smsLogin(mobile.trim(), code.trim())
}
