package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale
import kotlin.text.replace
import kotlin.text.trim

@Composable
private fun MathWordAndroidQuestionCard(
    model: AppViewModel,
    batch: JSONObject,
    problem: JSONObject,
    problemIndex: Int,
    index: Int,
    isLast: Boolean,
) {
    // While a submission runs, the field, the button and the review actions are all disabled so
    // the answers cannot change mid-request.
    val submitting = model.mathWordSubmitting.value
    val total = batch.problems.size
    // The draft is rebuilt only when the problem index or problem object changes, so
    // recompositions keep what the user typed; a new problem reloads its saved answer or draft.
    val state = remember(problemIndex, problem) { mutableStateOf(mathWordAndroidDraftAnswer(model, problem)) }
    YeCard(Modifier.padding(top = 14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(problem.string("difficulty", "题目").uppercase(Locale.getDefault()), color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The index is zero-based, so it is shown plus one against the batch's problem
                // count.
                Text("第 ${index + 1} / $total 题", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 5.dp))
            }
            // Underscores in the level code become spaces so the code reads as words in the badge.
            Text(problem.string("level_code").replace('_', ' '), color = yeBrandDeep, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(yeLayer, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 6.dp))
        }
        Text(problem.string("prompt_text", "题目"), color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(top = 13.dp).background(yeLayer, RoundedCornerShape(14.dp)).padding(13.dp))
        val instruction = problem.string("instruction_text")
        // A blank instruction falls back to a default prompt asking for the model, the working and
        // the final answer.
        Text(instruction.ifBlank { "请写出建模、计算过程和最终答语。" }, color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 11.dp))
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                model.updateMathWordProblemDraftAnswer(problemIndex, it)
            },
            enabled = !submitting,
            textStyle = TextStyle(color = yeInk, fontSize = 16.sp, lineHeight = 22.sp),
            placeholder = { Text("写清关键等式和最终结果。") },
            maxLines = 12,
            minLines = 6,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = yePaper,
                unfocusedContainerColor = yePaper,
                disabledContainerColor = yeLayer,
                cursorColor = yeBrandDeep,
                focusedBorderColor = yeBrandDeep,
                unfocusedBorderColor = yeBorder,
            ),
            modifier = Modifier.fillMaxWidth().padding(top = 11.dp).heightIn(min = 180.dp),
        )
        Spacer(Modifier.height(12.dp))
        OliveButton(
            text = when {
                // The submitting label comes first so it shows on every card, not just the last
                // one.
                submitting -> "正在提交整套题…"
                isLast -> "提交整套题并分析"
                else -> "下一题"
            },
            onClick = {
                if (!model.recordMathWordProblemAnswer(problemIndex, state.value)) return@OliveButton
                if (isLast) model.submitMathWordProblemBatch()
            },
            enabled = state.value.trim().isNotEmpty() && !submitting,
        )
    }
}

@Composable
private fun MathWordAndroidReviewCard(
    model: AppViewModel,
    problem: JSONObject,
    practiceProblems: List<JSONObject>,
    problemIndex: Int,
    index: Int,
) {
    val submitting = model.mathWordSubmitting.value
    // The error message is read through the nested state and submission_error objects; a blank
    // result means no error, and no retry buttons are shown.
    val submissionError = problem.obj("state").obj("submission_error").string("error_message")
    YeCard {
        Text("第 ${index + 1} 题", color = yeInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        submissionError.takeIf { it.isNotBlank() }?.let {
            Text(it, color = yeDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 10.dp).fillMaxWidth()) {
                // Retrying one problem resubmits only this index, while the other button resends
                // the whole batch.
                OliveButton(text = "仅重试该题", modifier = Modifier.weight(1f), enabled = !submitting, onClick = { model.submitMathWordProblem(problemIndex) })
                GhostButton(text = "重提整套题", modifier = Modifier.weight(1f), enabled = !submitting, onClick = { model.submitMathWordProblemBatch() })
            }
        }
        if (practiceProblems.isNotEmpty()) {
            Text("完成后可从这里继续挑战", color = yeBrandDeep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
            // At most two practice problems are listed, even when more are offered.
            for (practiceIndex in 0 until practiceProblems.size.coerceAtMost(2)) {
                val item = practiceProblems[practiceIndex]
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp).fillMaxWidth().background(yeLayer, RoundedCornerShape(12.dp)).padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(item.string("reason", "下一步练习"), color = yeBrandDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(item.string("prompt_text"), color = yeInk, fontSize = 12.sp, lineHeight = 18.sp, maxLines = 3, modifier = Modifier.padding(top = 4.dp))
                    }
                    // The practice item's id is passed as read from the item, and the action is
                    // blocked during a submission.
                    IconButton({ model.acceptMathWordPracticeProblem(item.obj("id")) }, Modifier.size(44.dp), enabled = !submitting) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = "加入下一套", tint = yeBrandDeep)
                    }
                }
            }
        }
    }
}

/**
 * A recorded answer in the problem's state wins over the locally kept draft; a JSON null answer
 * counts as absent, so the draft keyed by the problem id is used instead.
 */
private fun mathWordAndroidDraftAnswer(model: AppViewModel, problem: JSONObject): String {
    val userAnswer = problem.obj("state").optJSONObject("user_answer")
    // isNull is checked first because optString would return the text "null" for a JSON null
    // value.
    if (userAnswer != null && !userAnswer.isNull("answer")) return userAnswer.optString("answer")
    return model.mathWordDraftAnswer(problem.string("id"))
}
