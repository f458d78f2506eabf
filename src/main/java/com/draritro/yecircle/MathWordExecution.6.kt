package com.draritro.yecircle

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Body of the Android result card: the score row, the overall feedback, each question
// with its answer and comments, the summary and, unless interactive, the retry button.
// Feedback and passing score fall back from the result to the assignment.
@Composable
private fun ColumnScope.MathWordResultCardContent(
    result: JSONObject,
    questions: List<JSONObject>,
    interactive: Boolean,
    onRetry: () -> Unit,
    score: Double,
    assignment: JSONObject,
    referenceQuestions: List<JSONObject>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MathWordMetric("综合得分", formatMathScore(score), Modifier.weight(1f))
        // The assignment's passing score wins over the result's, and 80 is used only when neither
        // has one.
        MathWordMetric("通过分", assignment.int("passing_score", result.int("passing_score", 80)).toString(), Modifier.weight(1f))
        MathWordMetric("题目数量", questions.size.toString(), Modifier.weight(1f))
    }
    val feedback = result.string("overall_feedback").ifBlank { assignment.string("overall_feedback") }.takeIf { it.isNotBlank() }
    if (feedback != null) { Text("总体评价", Modifier.padding(top = 15.dp), color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text(feedback, Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 12.sp) }
    questions.forEachIndexed { index, question ->
        val reference = referenceQuestions.getOrNull(index)
        val answer = question.string("answer")
        Column(Modifier.fillMaxWidth().padding(top = 13.dp).border(1.dp, yeBorder, RoundedCornerShape(14.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The displayed number comes from "sequence_no" when present, otherwise the
                // one-based position, so index 0 shows as question 1.
                Text("第 ${question.int("sequence_no", index + 1)} 题", Modifier.weight(1f), color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Colour depends only on the "correct" flag, not on the score value, so a partial
                // score on an incorrect answer still shows in gold.
                Text("${formatMathScore(question.double("score"))} 分", color = if (question.bool("correct")) yeBrandDeep else yeGold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            reference?.let { it.string("prompt_text") }?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 7.dp), color = yeInk, fontSize = 12.sp) }
            if (answer.isNotBlank()) Text("你的答案：$answer", Modifier.padding(top = 7.dp), color = yeMuted, fontSize = 12.sp)
            val scoreFeedback = question.string("feedback").ifBlank { question.string("reasoning_summary") }
            if (scoreFeedback.isNotBlank()) Text("评价：$scoreFeedback", Modifier.padding(top = 7.dp), color = yeMuted, fontSize = 12.sp)
            val modeling = question.string("modeling_summary")
            if (modeling.isNotBlank()) Text("建模：$modeling", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
            val reasoning = question.string("reasoning_summary")
            // The reasoning line is skipped when its text already appeared as the feedback, which
            // happens when the question has no "feedback" and the card fell back to
            // "reasoning_summary".
            if (reasoning.isNotBlank() && scoreFeedback != reasoning) Text("推理：$reasoning", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
            val modelAnswer = question.string("reference_solution")
            if (modelAnswer.isNotBlank()) Text("参考解法：$modelAnswer", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
        }
    }
    // The summary also falls back to the assignment's "overall_feedback", so with an empty summary
    // that text can show twice, once under the overall heading and once here.
    val summary = result.string("summary").ifBlank { assignment.string("overall_feedback") }.takeIf { it.isNotBlank() }
    if (summary != null) Text(summary, Modifier.padding(top = 13.dp), color = yeMuted, fontSize = 11.sp)
    // The retry button is shown only when the card is not interactive.
    if (!interactive) { Spacer(Modifier.height(13.dp)); OliveButton("重新答题", onClick = onRetry) }
}
