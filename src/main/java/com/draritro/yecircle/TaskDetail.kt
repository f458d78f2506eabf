/*
 * Carries one task instance's id, status and kind; any omitted JSON section defaults to a new
 * empty JSONObject per construction.
 */
package com.draritro.yecircle

import org.json.JSONObject

data class TaskDetail(
    val instanceId: Int,
    val status: String,
    val kind: String,
    val session: JSONObject = JSONObject(),
    val payload: JSONObject = JSONObject(),
    val instance: JSONObject = JSONObject(),
)
