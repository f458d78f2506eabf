/*
 * Holds an in-progress session of math word problems: its current position, answers keyed by Int,
 * questions, interruption count and last update time.
 */
package com.draritro.yecircle

data class MathWordProblemDraft(
    val instanceId: Int,
    val sessionId: Int,
    val totalCount: Int,
    val currentIndex: Int = 0,
    val answers: Map<Int, String> = emptyMap(),
    val questions: List<MathWordProblemDraftQuestion> = emptyList(),
    val interruptionCount: Int = 0,
    val updatedAt: Long = 0L,
    val isAnswering: Boolean = false
)
