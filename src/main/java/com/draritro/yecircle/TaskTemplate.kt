package com.draritro.yecircle

/** A task template of the catalog, in the positional order that asTemplate builds it. */
data class TaskTemplate(
    val id: Int,
    val icon: String,
    val name: String,
    val category: String,
    val description: String,
    val version: String,
    val builtinKind: String,
    val defaultStartTime: String,
    val timeoutTime: String,
    val onTimePoints: Int,
    val latePoints: Int,
    val missedPoints: Int,
    val passingScoreMin: Int?,
    val passingScoreMax: Int?,
    val maxCompletions: Int,
    val allowedQuestionTypes: List<String>,
    val config: Map<String, Any?>
)
