package com.draritro.yecircle

import org.json.JSONObject

/**
 * Same call as openTaskPoetryRepair: starts the task by its id alone.
 */
suspend fun AppViewModel.openTaskMathQuizRepair(task: ChildTask): JSONObject {
    // Nothing is caught here, so a failure in startTask reaches the caller.
    return api.startTask(task.id)
}
