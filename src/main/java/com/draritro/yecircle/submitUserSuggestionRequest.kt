/*
 * Passes category, title and content to api.createSuggestion unchanged, without trimming, and
 * returns its JSON.
 */
package com.draritro.yecircle

import org.json.JSONObject

/**
 * 提交用户建议请求。
 */
suspend fun AppViewModel.submitUserSuggestionRequest(
    category: String,
    title: String,
    content: String,
): JSONObject {
    return api.createSuggestion(category, title, content)
}
