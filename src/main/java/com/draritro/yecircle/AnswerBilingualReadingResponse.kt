/*
 * Sends the option index chosen for one question of a task's reading and returns the API's JSON
 * reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

public suspend fun AppViewModel.answerBilingualReadingResponse(
    task: ChildTask,
    questionId: Int,
    selectedIndex: Int
): JSONObject = api.answerReading(task.id, questionId, selectedIndex)
