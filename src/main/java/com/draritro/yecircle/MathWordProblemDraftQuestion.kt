/*
 * One question in a draft session, giving its id, order number, prompt and instruction.
 */
package com.draritro.yecircle

data class MathWordProblemDraftQuestion(
    val id: Int,
    val sequenceNo: Int,
    val prompt: String,
    val instruction: String
)
