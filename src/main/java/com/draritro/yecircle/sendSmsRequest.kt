/*
 * Forwards mobile and purpose to api.sendSms, trimming only the mobile number.
 */
package com.draritro.yecircle

import org.json.JSONObject

/**
 * 请求发送短信验证码，手机号去除首尾空白。
 */
suspend fun AppViewModel.sendSmsRequest(mobile: String, purpose: String): JSONObject {
    return api.sendSms(mobile.trim(), purpose)
}
