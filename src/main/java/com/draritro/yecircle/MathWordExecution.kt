/*
 * Renders the math word problem screen of a task from its JSON payload, using Jetpack Compose.
 * MathWordExecution picks the problem object and works out progress and the current question by
 * merging server state with the model's local draft. It then shows one of two views. The first is
 * a single-question answering card, shown while the model is in answering mode and the set is not
 * complete. The second is an overview: a hero card, then either the result and history for a
 * finished set or an action card and the locally staged answers. Each keystroke in the answering
 * card is written to the model's draft, and the "next" button records the answer; on the last
 * question it also submits the whole set in one batch. Result rows are drawn from whichever
 * results array is filled first, as chosen by mathWordResultItems.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextStyle
import java.util.Locale
import kotlin.text.replace
import kotlin.text.trim
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope

/**
 * Entry point for the task screen. It reads the payload on each recomposition, so changes to the
 * payload or to model state redraw it. Answering mode returns early, so the hero and overview are
 * never drawn on top of the question card.
 */
@Composable
fun MathWordExecution(model: AppViewModel, detail: TaskDetail) {
    // Falls back to the payload itself when it has no nested math_word_problem object.
    val problem = detail.payload.obj("math_word_problem").takeIf { it.length() > 0 } ?: detail.payload
    val questions = problem.array("questions").objects()
    val state = problem.obj("state")
    val result = problem.obj("result")
    val history = problem.array("submission_history").objects()
    // The number of questions is passed as the default, so a state object without total_count
    // counts the loaded questions instead.
    val totalCount = state.int("total_count", questions.size)
    val draft = model.mathWordDraft.value
    // Counts questions whose draft answer is non-blank after trimming. A null draft makes every
    // lookup empty, so the count is zero.
    val localAnswered = questions.count { question ->
        draft?.answers?.get(question.int("id")).orEmpty().trim().isNotEmpty()
    }
    // Takes the larger of the local and server counts. For example, 2 staged locally and 3
    // reported by the server shows 3, so a missing draft never lowers the shown progress.
    val answeredCount = localAnswered.coerceAtLeast(state.int("answered_count"))
    // A "failed" phase also counts as complete, so a failed set shows the result view rather than
    // the answering flow.
    val complete = state.bool("complete") || state.string("phase") in setOf("completed", "failed")
    // The draft's index wins over the server's current_index once a draft exists.
    val localCurrent = draft?.currentIndex ?: state.int("current_index")
    // Clamps to a valid position. With 5 questions and an index of 7 this yields 4. With no
    // questions the upper bound becomes max(-1, 0) = 0, so coerceIn(0, 0) still has a valid range
    // instead of throwing.
    val currentIndex = localCurrent.coerceIn(0, (questions.size - 1).coerceAtLeast(0))
    val currentQuestion = questions.getOrNull(currentIndex)
    // The alert is drawn before either branch, so it also appears over the answering card. Both
    // dismissing and confirming clear the model's message, which hides the dialog.
    model.mathWordAlert.value?.let { message ->
        AlertDialog(
            onDismissRequest = { model.clearMathWordProblemAlert() },
            confirmButton = { TextButton(onClick = { model.clearMathWordProblemAlert() }) { mathWordConfirmLabel() } },
            title = { mathWordAlertTitle() },
            text = { Text(message) },
        )
    }
    // Answering mode is ignored once the set is complete, so a finished set always falls through
    // to the overview.
    if (model.mathWordAnswering.value && !complete) {
        if (currentQuestion != null) {
            // The last argument marks the final question against totalCount, not the list size.
            // With total 3 and index 2, 2 + 1 >= 3 makes it last.
            MathWordAndroidQuestionCard(
                model,
                currentQuestion,
                currentIndex,
                totalCount,
                problem.obj("session").int("id"),
                currentIndex + 1 >= totalCount,
            )
        } else YeCard { mathWordNoQuestionContent() }
        // Skips the hero and overview, so in answering mode only the dialog and the question card
        // are composed.
        return
    }
    MathWordAndroidHero(state, result, answeredCount, totalCount, complete)
    Spacer(Modifier.height(16.dp))
    if (complete) {
        // The result card's retry calls startSelectedTask, the same action as the "start a new
        // round" button below.
        MathWordAndroidResultCard(problem, questions) { model.startSelectedTask() }
        Spacer(Modifier.height(16.dp))
        // Shows the dated submission history when there is any. Otherwise it falls back to
        // per-question records taken from the result arrays.
        if (history.isNotEmpty()) MathWordAndroidSubmissionHistory(history) else MathWordAndroidCompletedAnswerRecords(problem)
    } else {
        // No questions loaded yet: only a button to start a new round is offered.
        if (questions.isEmpty()) {
            YeCard {
                Text("应用题尚未加载", color = yeMuted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                OliveButton("开始新一轮", loading = false, onClick = { model.startSelectedTask() })
            }
        } else if (totalCount > 0) {
            // The action card reads the submission error from the same state object.
            MathWordAndroidOverviewActionCard(model, answeredCount, totalCount, state)
            Spacer(Modifier.height(16.dp))
            // With no draft the records list gets an empty map, so it shows its empty message.
            MathWordAndroidAnswerRecords(questions, draft?.answers ?: emptyMap())
            if (history.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                MathWordAndroidSubmissionHistory(history)
            }
        } else YeCard { mathWordNoOverviewContent() }
    }
}

/**
 * Builds the hero for the overview: section title with status, then the progress and score card.
 */
@Composable
private fun MathWordAndroidHero(state: JSONObject, result: JSONObject, answered: Int, total: Int, complete: Boolean) {
    // Nested defaults: state.average_score, then result.average_score, then result.score.
    val average = state.double("average_score", result.double("average_score", result.double("score")))
    // Passing score comes from the state, then the result, then 80.
    val pass = state.int("passing_score", result.int("passing_score", 80))
    val status = if (complete) {
        // The passed flag defaults to whether the result status is "success". The hero content
        // keys its badge colours on the exact "已完成" text produced here.
        if (state.bool("passed", result.string("status") == "success")) "已完成" else "未完成"
    } else "进行中"
    SectionTitle("MATH WORD PROBLEM", "数学应用题", status)
    YeCard {
        // Passes the card's ColumnScope so the content function can run inside it.
        MathWordAndroidHeroContent(complete, status, answered, total, average, pass, state, this)
    }
}

// Hero card of the math word result: progress, the status badge, and the three score metrics
// with a short note below them.
@Composable
private fun MathWordAndroidHeroContent(
    done: Boolean,
    status: String,
    answered: Int,
    total: Int,
    average: Double,
    pass: Int,
    state: JSONObject,
    scope: ColumnScope,
) = with(scope) {
        // Top row: the progress column takes the remaining width, so the status badge hugs the
        // right edge.
        Row {
            Column(modifier = Modifier.weight(1f)) {
                Text("答题进度", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("$answered/$total 题", modifier = Modifier.padding(top = 4.dp), color = yeInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                text = status,
                modifier = Modifier
                    .background(if (status == "已完成") yeLayer else yeSand, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = if (status == "已完成") yeBrandDeep else yeGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Three metrics with equal weight share the row in thirds, spaced 8dp apart.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MathWordMetric("平均分", formatMathScore(average), Modifier.weight(1f))
            MathWordMetric("通过分", pass.toString(), Modifier.weight(1f))
            // The failure count is read straight from state and is not part of the values the
            // caller passes in.
            MathWordMetric("失败次数", state.int("current_failure_count").toString(), Modifier.weight(1f))
        }
        // The note differs between finished and in-progress sets.
        Text(
            text = if (done) {
                "整套题已完成一次分析；每道题的得分和答案分析来自同一次 AI 评估。"
            } else {
                "先进入答题页逐题完成，答案会保存在本机，最后一次性提交给 AI。"
            },
            modifier = Modifier.padding(top = 13.dp),
            color = yeMuted,
            fontSize = 11.sp
        )
}

/**
 * Overview card for an unfinished set. Its one button either opens answering mode or submits the
 * batch.
 */
@Composable
private fun MathWordAndroidOverviewActionCard(
    model: AppViewModel,
    answeredCount: Int,
    totalCount: Int,
    json: JSONObject
) {
    val submitting = model.mathWordSubmitting.value
    // The totalCount > 0 guard keeps 0 of 0 from counting as fully answered.
    val complete = totalCount > 0 && answeredCount >= totalCount
    // The json argument is the problem's state object, so the error comes from
    // state.submission_error.error_message.
    val error = json.obj("submission_error").string("error_message")
    // Both lambdas are remembered per model, so the same instances are reused across
    // recompositions.
    val openProblems = remember(model) { { model.beginMathWordProblemAnswering() } }
    val submitBatch = remember(model) { { model.submitMathWordProblemBatch() } }

    YeCard {
        Text(
            if (complete) "整套题已答完" else if (answeredCount > 0) "继续答题" else "开始答题",
            color = yeInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            if (complete) "所有答案已保存在本机，点击后会把完整题目和答案一次性提交给 AI。" else "答题将在独立页面逐题进行，完成一题后进入下一题。",
            modifier = Modifier.padding(top = 6.dp),
            color = yeMuted,
            fontSize = 12.sp
        )
        // A non-blank error from the last analysis is shown with a note that the answers are kept
        // for resubmission.
        if (error.isNotBlank()) {
            Text(
                "上次 AI 分析未完成：$error；答案仍保留，可以重新提交。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .background(yeSand, RoundedCornerShape(12.dp))
                    .padding(10.dp),
                color = yeGold,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(13.dp))
        // Label priority: submitting first, then complete, then partially answered. While
        // submitting, the button is also disabled.
        OliveButton(
            when {
                submitting -> "正在整体分析…"
                complete -> "提交整套题并分析"
                answeredCount > 0 -> "继续答题"
                else -> "开始答题"
            },
            enabled = !submitting,
            onClick = if (complete) submitBatch else openProblems
        )
    }
}

/**
 * Lists the locally staged answers, one row per answered question, in question order.
 */
@Composable
private fun MathWordAndroidAnswerRecords(
    detail: List<JSONObject>,
    drafts: Map<Int, String>
) {
    // Pairs of 1-based problem number and saved answer, skipping problems without an answer
    val records = detail.mapIndexedNotNull { index, problem ->
        val answer = drafts[problem.int("id")].orEmpty().trim()
        // The number is the question's position in the list, not its sequence_no. For example,
        // answers staged for the first and third questions give rows 1 and 3.
        if (answer.isEmpty()) null else (index + 1) to answer
    }

    SectionTitle(
        label = "ANSWER RECORDS",
        title = "答题记录",
        trailing = "${records.size} 条"
    )
    YeCard {
        if (records.isEmpty()) {
            Text("还没有答题记录，点击上方开始答题。", color = yeMuted, fontSize = 13.sp)
        } else {
            records.forEach { (number, answer) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "第 $number 题",
                        modifier = Modifier.weight(0.25f),
                        color = yeInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The answer is cut to 80 characters and then limited to two lines with an
                    // ellipsis.
                    Text(
                        answer.take(80),
                        modifier = Modifier.weight(0.55f),
                        color = yeMuted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Every row is labelled as staged, because these come only from the local
                    // draft.
                    Text(
                        "已暂存",
                        modifier = Modifier.weight(0.2f),
                        color = yeBrandDeep,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}

/**
 * Answering card for one question: prompt, instruction, a text field bound to the draft, and a
 * next/submit button.
 */
@Composable
private fun MathWordAndroidQuestionCard(
    model: AppViewModel,
    problem: JSONObject,
    index: Int,
    total: Int,
    sessionId: Int,
    isLast: Boolean,
) {
    // The draft is keyed by question id, as AppViewModelMath keeps it.
    val problemId = problem.int("id")
    // While a submission runs, both the text field and the button are disabled.
    val submitting = model.mathWordSubmitting.value
    // The draft is rebuilt only when the problem id or problem object changes, so
    // recompositions keep what the user typed; a new problem reloads its saved answer or draft.
    val state = remember(problemId, problem) { mutableStateOf(mathWordAndroidDraftAnswer(model, problem)) }
    YeCard(Modifier.padding(top = 14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Difficulty falls back to the generic label and is upper-cased with the device's
                // default locale.
                Text(problem.string("difficulty", "题目").uppercase(Locale.getDefault()), color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("第 ${index + 1} / $total 题", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 5.dp))
            }
            // Underscores in the level code are shown as spaces.
            Text(problem.string("level_code").replace('_', ' '), color = yeBrandDeep, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(yeLayer, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 6.dp))
        }
        Text(problem.string("prompt_text", "题目"), color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(top = 13.dp).background(yeLayer, RoundedCornerShape(14.dp)).padding(13.dp))
        val instruction = problem.string("instruction_text")
        // A blank instruction is replaced by a default hint about modelling, working and the final
        // answer.
        Text(instruction.ifBlank { "请写出建模、计算过程和最终答语。" }, color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 11.dp))
        // Every change updates the local field state and the model's draft, so the typed text
        // survives leaving answering mode.
        OutlinedTextField(
            value = state.value,
            onValueChange = {
                state.value = it
                model.updateMathWordProblemDraftAnswer(problemId, it)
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
        // The label switches to the submit-all text on the last question.
        OliveButton(
            text = when {
                submitting -> "正在提交整套题…"
                isLast -> "提交整套题并分析"
                else -> "下一题"
            },
            onClick = {
                if (!model.recordMathWordProblemAnswer(problemId, state.value)) return@OliveButton
                if (isLast) model.submitMathWordProblemBatch()
            },
            enabled = state.value.trim().isNotEmpty() && !submitting,
        )
    }
}

/**
 * Chooses the starting text for the answer field. A server-side user_answer whose answer is
 * present and not JSON null wins; otherwise the model's stored answer for the question id is used.
 */
private fun mathWordAndroidDraftAnswer(model: AppViewModel, problem: JSONObject): String {
    val userAnswer = problem.obj("state").optJSONObject("user_answer")
    // optJSONObject yields null when the key is missing or not an object, and isNull is true for a
    // missing key as well as an explicit null.
    if (userAnswer != null && !userAnswer.isNull("answer")) return userAnswer.optString("answer")
    return model.mathWordProblemAnswer(problem.int("id"))
}

/**
 * Review card for a fully answered set: lists each question with the model's stored answer, the
 * last error, and a button that submits the batch.
 */
@Composable
private fun MathWordAndroidReviewCard(math: JSONObject, problems: List<JSONObject>, submitting: Boolean, error: String, answeredCount: Int, totalCount: Int, viewModel: AppViewModel) {
    YeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("整套题已答完", color = yeInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("${answeredCount}/${totalCount} 道题已保存到本机", modifier = Modifier.padding(top = 4.dp), color = yeMuted, fontSize = 12.sp)
            }
            Text("待统一分析", modifier = Modifier.background(yeLayer, RoundedCornerShape(50)).padding(horizontal = 9.dp, vertical = 7.dp), color = yeBrandDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text("确认后会把所有题目和你的答案一并提交给 AI，只生成一次整套题分析。", modifier = Modifier.padding(top = 13.dp), color = yeMuted, fontSize = 12.sp)
        problems.forEachIndexed { index, item ->
            val answer = viewModel.mathWordProblemAnswer(item.int("id"))
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(yeLayer, RoundedCornerShape(12.dp)).padding(11.dp)) {
                Text("第 ${index + 1} 题 · ${item.string("prompt_text", "题目")}", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("回答：$answer", modifier = Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
            }
        }
        // The previous failure is shown only when the error text is non-blank.
        if (error.isNotBlank()) Text("上次分析失败：$error", modifier = Modifier.padding(top = 11.dp), color = yeGold, fontSize = 11.sp)
        Spacer(Modifier.height(13.dp))
        // The submit button is disabled while a submission is in progress.
        OliveButton("提交整套题并进行 AI 分析", enabled = !submitting) { viewModel.submitMathWordProblemBatch() }
    }
}

/**
 * Result view for a completed set: headline score, average, summary, per-question analysis, and a
 * button to run the analysis again.
 */
@Composable
private fun MathWordAndroidResultCard(math: JSONObject, items: List<JSONObject>, onGenerate: () -> Unit) {
    val result = math.obj("result")
    val aiItems = mathWordResultItems(math)
    val state = math.obj("state")
    // avg is the result's raw score, with 0.0 as the default.
    val avg = result.double("score", 0.0)
    // Average: the state value first, then the result's average_score, then avg.
    val passAvg = state.double("average_score", result.double("average_score", avg))
    // Passed defaults to the result status being "success" when the state has no flag.
    val passed = state.bool("passed", result.string("status") == "success")
    SectionTitle("AI RESULT", "整套题分析", if (passed) "已通过" else "未通过")
    YeCard {
        Column(modifier = Modifier.background(yeLayer, RoundedCornerShape(13.dp)).padding(11.dp)) {
            // A failed set shows the raw Double, so 72.0 prints as "72.0/100", unlike
            // formatMathScore.
            Text(if (passed) "整套题已通过" else "$avg/100", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Always one decimal here, for example 85.0 shows as "85.0".
            Text("整套题平均 ${formatOneDecimal(passAvg)} 分，已完成巩固练习", color = yeMuted, fontSize = 11.sp)
            Text(result.string("summary", "本次错题巩固练习已完成分析。"), modifier = Modifier.padding(top = 7.dp), color = yeInk, fontSize = 13.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Items come from the first non-empty results array chosen by mathWordResultItems.
        aiItems.forEachIndexed { index, item ->
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(yeLayer, RoundedCornerShape(12.dp)).padding(11.dp)) {
                Text("第 ${index + 1} 题 · ${item.string("title", "题目")}", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Scores are truncated toward zero, so 87.9 shows as 87.
                Text("得分：${item.double("score", 0.0).toInt()}分", color = yeMuted, fontSize = 11.sp)
                Text(item.string("analysis", ""), modifier = Modifier.padding(top = 5.dp), color = yeInk, fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The button only changes its label with passed. The click always calls onGenerate.
        SecondaryYeButton(if (passed) "AI 分析完成，点击重新分析" else "重新进行 AI 分析", null) {
            onGenerate()
        }
    }
}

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
    // Score row: overall score, passing score and question count in equal thirds.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MathWordMetric("综合得分", formatMathScore(score), Modifier.weight(1f))
        // Passing score falls back from the assignment to the result, then to 80.
        MathWordMetric("通过分", assignment.int("passing_score", result.int("passing_score", 80)).toString(), Modifier.weight(1f))
        // The count is the number of result questions passed in, not of the reference questions.
        MathWordMetric("题目数量", questions.size.toString(), Modifier.weight(1f))
    }
    // Empty feedback from both sources becomes null, which hides the heading.
    val feedback = result.string("overall_feedback").ifBlank { assignment.string("overall_feedback") }.takeIf { it.isNotBlank() }
    if (feedback != null) { Text("总体评价", Modifier.padding(top = 15.dp), color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text(feedback, Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 12.sp) }
    questions.forEachIndexed { index, question ->
        val reference = referenceQuestions.getOrNull(index)
        val answer = question.string("answer")
        Column(Modifier.fillMaxWidth().padding(top = 13.dp).border(1.dp, yeBorder, RoundedCornerShape(14.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a sequence_no the heading uses the 1-based position.
                Text("第 ${question.int("sequence_no", index + 1)} 题", Modifier.weight(1f), color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Colour marks correctness, not the score value.
                Text("${formatMathScore(question.double("score"))} 分", color = if (question.bool("correct")) yeBrandDeep else yeGold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            reference?.let { it.string("prompt_text") }?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 7.dp), color = yeInk, fontSize = 12.sp) }
            if (answer.isNotBlank()) Text("你的答案：$answer", Modifier.padding(top = 7.dp), color = yeMuted, fontSize = 12.sp)
            // The "评价" line uses feedback, or reasoning_summary when feedback is blank.
            val scoreFeedback = question.string("feedback").ifBlank { question.string("reasoning_summary") }
            if (scoreFeedback.isNotBlank()) Text("评价：$scoreFeedback", Modifier.padding(top = 7.dp), color = yeMuted, fontSize = 12.sp)
            val modeling = question.string("modeling_summary")
            if (modeling.isNotBlank()) Text("建模：$modeling", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
            val reasoning = question.string("reasoning_summary")
            // Reasoning is skipped when it already appeared as the evaluation, so the same text is
            // not shown twice.
            if (reasoning.isNotBlank() && scoreFeedback != reasoning) Text("推理：$reasoning", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
            val modelAnswer = question.string("reference_solution")
            if (modelAnswer.isNotBlank()) Text("参考解法：$modelAnswer", Modifier.padding(top = 5.dp), color = yeMuted, fontSize = 11.sp)
        }
    }
    // The summary falls back to the assignment's overall feedback, so the same text may also
    // appear under the overall-feedback heading above.
    val summary = result.string("summary").ifBlank { assignment.string("overall_feedback") }.takeIf { it.isNotBlank() }
    if (summary != null) Text(summary, Modifier.padding(top = 13.dp), color = yeMuted, fontSize = 11.sp)
    // The retry button appears only in the non-interactive form.
    if (!interactive) { Spacer(Modifier.height(13.dp)); OliveButton("重新答题", onClick = onRetry) }
}

// Lists the submission history grouped by day (newest first), with each attempt's
// answers, scores and feedback.
@Composable
private fun MathWordAndroidSubmissionHistory(submissions: List<JSONObject>) {
    // Groups submissions by day key. getOrPut creates each day's list on first sight.
    val map = LinkedHashMap<String, MutableList<JSONObject>>()
    for (item in submissions) {
        // local_date is preferred. Otherwise the first ten characters of recorded_at_local are
        // used, and a record with neither goes into the blank group.
        var dayKey = item.string("local_date")
        if (dayKey.isBlank()) {
            dayKey = item.string("recorded_at_local").take(10)
        }
        map.getOrPut(dayKey) { ArrayList() }.add(item)
    }
    // Sorts day keys as strings in descending order, which matches time order only for fixed-width
    // keys. The blank key sorts last.
    val days = map.toList().sortedWith(Comparator { left, right -> compareValues(right.first, left.first) })
    SectionTitle("DAILY ANSWER HISTORY", "每日答题记录", "${submissions.size} 次")
    YeCard {
        for ((date, daySubmissions) in days) {
            // The blank group is labelled as having no date.
            val title = if (date.isBlank()) "未标记日期" else date
            Text(
                text = title,
                color = yeBrandDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Within a day, attempts are ordered by recorded_at_local text, newest first under the
            // same string ordering.
            for (submission in daySubmissions.sortedByDescending { it.string("recorded_at_local") }) {
                val questionResults: List<JSONObject> = submission.array("question_results").objects()
                val answers: List<JSONObject> = submission.array("answers").objects()
                val outcomeStatus = submission.string("outcome_status")
                // Known outcome values map to fixed labels. Any other value falls back to
                // "analysed" when status is "succeeded", and to "recorded" otherwise.
                val statusLabel = when (outcomeStatus) {
                    "technical_failure" -> "分析失败"
                    "not_passed" -> "未通过"
                    "passed" -> "已通过"
                    "processing" -> "分析中"
                    else -> if (submission.string("status") == "succeeded") "已分析" else "已记录"
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp)
                        .background(yeLayer, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the record has no timestamp, a generic "whole-set submission" label
                        // takes its place.
                        val recordedAt = submission.string("recorded_at_local", "整套提交")
                        Text(
                            text = recordedAt,
                            modifier = Modifier.weight(1.0f),
                            color = yeInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = statusLabel,
                            color = if (submission.bool("passed")) yeBrandDeep else yeGold,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${submission.int("question_count")} 题",
                            color = yeMuted,
                            fontSize = 11.sp
                        )
                        // The average is shown only once graded results exist.
                        if (questionResults.isNotEmpty()) {
                            Text(
                                text = "平均 ${formatMathScore(submission.double("average_score"))} 分",
                                color = yeMuted,
                                fontSize = 11.sp
                            )
                        }
                        // The passing score, defaulting to 80, is hidden for attempts flagged as
                        // technical failures.
                        if (!submission.bool("technical_failure")) {
                            Text(
                                text = "通过分 ${submission.int("passing_score", 80)}",
                                color = yeMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // No graded results: the raw submitted answers are listed by sequence number.
                    if (questionResults.isEmpty()) {
                        // No graded results yet: show the raw submitted answers.
                        for (answerItem in answers) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "第 ${answerItem.int("sequence_no")} 题",
                                    modifier = Modifier.weight(0.25f),
                                    color = yeInk,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                var answer = answerItem.string("answer")
                                if (answer.isBlank()) {
                                    // A blank answer is shown as submitted and awaiting analysis.
                                    answer = "已提交，等待分析"
                                }
                                Text(
                                    text = answer,
                                    modifier = Modifier.weight(0.75f),
                                    color = yeMuted,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 3
                                )
                            }
                        }
                    } else {
                        // Graded results: each question shows its score, answer and feedback, each
                        // limited to three lines.
                        for (questionResult in questionResults) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "第 ${questionResult.int("sequence_no")} 题",
                                        modifier = Modifier.weight(1.0f),
                                        color = yeInk,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "${formatMathScore(questionResult.double("score"))} 分",
                                        color = if (questionResult.bool("correct")) yeBrandDeep else yeGold,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                val answerText: String? = questionResult.string("answer").takeUnless { it.isBlank() }
                                if (answerText != null) {
                                    Text(
                                        text = answerText,
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = yeMuted,
                                        fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3
                                    )
                                }
                                // Falls back to reasoning_summary, and the line is skipped when
                                // both are blank.
                                var feedback = questionResult.string("feedback")
                                if (feedback.isBlank()) {
                                    feedback = questionResult.string("reasoning_summary")
                                }
                                val feedbackText: String? = feedback.takeUnless { it.isBlank() }
                                if (feedbackText != null) {
                                    Text(
                                        text = feedbackText,
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = yeMuted,
                                        fontSize = 11.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3
                                    )
                                }
                            }
                        }
                    }
                    // The attempt's error message is shown under either branch whenever it is
                    // non-blank.
                    val errorMessage: String? = submission.string("error_message").takeUnless { it.isBlank() }
                    if (errorMessage != null) {
                        Text(
                            text = errorMessage,
                            modifier = Modifier.padding(top = 8.dp),
                            color = yeGold,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

// Prefers the state's question results, then the result's question results, then the result's items.
private fun mathWordResultItems(math: JSONObject): List<JSONObject> {
    val state = math.obj("state")
    val result = math.obj("result")
    val stateItems = state.array("question_results").objects()
    // ifEmpty is lazy, so each fallback array is read only when the one before it is empty.
    return stateItems.ifEmpty {
        result.array("question_results").objects().ifEmpty {
            result.array("items").objects()
        }
    }
}

/**
 * Completed-set records built from the result arrays. Used when no submission history exists.
 */
@Composable
private fun MathWordAndroidCompletedAnswerRecords(math: JSONObject) {
    val items = mathWordResultItems(math)
    SectionTitle("SUBMISSION RECORDS", "答题记录", "${items.size} 条")
    YeCard {
        // A graded set with no returned per-question items gets an explanatory message instead of
        // rows.
        if (items.isEmpty()) {
            Text(
                "本轮已完成评分，但暂未返回逐题答题记录。",
                color = yeMuted,
                fontSize = 13.sp,
            )
        } else {
            items.forEachIndexed { index, item ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .background(yeLayer, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Uses sequence_no, or the 1-based position when it is missing.
                        Text(
                            "第 ${item.int("sequence_no", index + 1)} 题",
                            modifier = Modifier.weight(1f),
                            color = yeInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "${formatMathScore(item.double("score"))} 分",
                            color = if (item.bool("correct")) yeBrandDeep else yeGold,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // A blank answer is replaced by a note that the result did not return the
                    // original text.
                    Text(
                        item.string("answer").ifBlank { "已提交答案（结果未返回原文）" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 7.dp),
                        color = yeMuted,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // Pass or fail per question is decided only by the correct flag, not the
                    // score.
                    Text(
                        if (item.bool("correct")) "已评分 · 通过本题" else "已评分 · 本题未通过",
                        modifier = Modifier.padding(top = 6.dp),
                        color = if (item.bool("correct")) yeBrandDeep else yeGold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Whole scores drop the decimal and others keep one digit, for example 85.0 → "85" and 72.5 →
 * "72.5". Locale.US keeps a period as the separator.
 */
private fun formatMathScore(score: Double): String =
    if (score % 1.0 == 0.0) score.toInt().toString() else String.format(Locale.US, "%.1f", score)

/**
 * A metric tile: small muted label above a bold value, on a rounded layer background. The caller's
 * modifier carries its weight.
 */
@Composable
private fun MathWordMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier.background(yeLayer, RoundedCornerShape(14.dp)).padding(10.dp)) {
        Text(label, color = yeMuted, fontSize = 11.sp)
        Text(value, color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 3.dp))
    }
}

/**
 * Always exactly one decimal with a period separator, unlike formatMathScore.
 */
private fun formatOneDecimal(value: Double): String = "%.1f".format(Locale.US, value)

/**
 * Confirm label and title used by the math word alert dialog.
 */
@Composable
private fun mathWordConfirmLabel() = Text("知道了", color = yeBrandDeep, fontWeight = FontWeight.Bold)

@Composable
private fun mathWordAlertTitle() = Text("提示", fontWeight = FontWeight.Bold)

/**
 * Shown in answering mode when no question exists at the clamped index.
 */
@Composable
private fun mathWordNoQuestionContent() = Text("当前题目尚未加载，请返回后重试。", color = yeMuted, fontSize = 14.sp)

/**
 * Shown when questions exist but the total count is not positive.
 */
@Composable
private fun mathWordNoOverviewContent() = Text("本轮应用题还没有题目。", color = yeMuted, fontSize = 14.sp)
