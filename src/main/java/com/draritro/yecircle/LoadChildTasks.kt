/*
 * Loads child tasks, sending the filter's apiValue and an optional history date.
 */
package com.draritro.yecircle

import org.json.JSONObject

suspend fun AppViewModel.loadChildTasksData(filter: TaskFilter, requestedHistoryDate: String?): JSONObject {
    return api.childTasks(filter.apiValue, requestedHistoryDate)
}
