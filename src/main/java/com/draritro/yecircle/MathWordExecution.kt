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

@Composable
fun MathWordExecution(model: AppViewModel, detail: TaskDetail) {
    // Falls back to the payload itself when it has no nested math_word_problem object.
    val problem = detail.payload.obj("math_word_problem").takeIf { it.length() > 0 } ?: detail.payload
    val questions = problem.array("questions").objects()
    val state = problem.obj("state")
    val result = problem.obj("result")
    val history = problem.array("submission_history").objects()
    val totalCount = state.int("total_count", questions.size)
    val draft = model.mathWordDraft.value
    val localAnswered = questions.count { question ->
        draft?.answers?.get(question.int("id")).orEmpty().trim().isNotEmpty()
    }
    // The server's answered_count is a floor, so a smaller local draft count never lowers the
    // displayed progress below what was already submitted.
    val answeredCount = localAnswered.coerceAtLeast(state.int("answered_count"))
    // Either the explicit complete flag or a terminal phase ends answering; a failed phase counts
    // as complete here.
    val complete = state.bool("complete") || state.string("phase") in setOf("completed", "failed")
    // A local draft index takes precedence over the server's current_index so navigation survives
    // recomposition before submission.
    val localCurrent = draft?.currentIndex ?: state.int("current_index")
    // Clamps a stale or out-of-range index; with no questions the upper bound becomes 0 so
    // coerceIn never gets an inverted range, and getOrNull then yields null.
    val currentIndex = localCurrent.coerceIn(0, (questions.size - 1).coerceAtLeast(0))
    val currentQuestion = questions.getOrNull(currentIndex)
    model.mathWordAlert.value?.let { message ->
        AlertDialog(
            onDismissRequest = { model.clearMathWordProblemAlert() },
            confirmButton = { TextButton(onClick = { model.clearMathWordProblemAlert() }) { mathWordConfirmLabel() } },
            title = { mathWordAlertTitle() },
            text = { Text(message) },
        )
    }
    // Answering mode shows only the question card and returns early, so hero, overview and history
    // are skipped.
    if (model.mathWordAnswering.value && !complete) {
        if (currentQuestion != null) {
            MathWordAndroidQuestionCard(
                model,
                currentQuestion,
                currentIndex,
                totalCount,
                state.obj("session").int("id"),
                currentIndex + 1 >= totalCount,
            )
        } else YeCard { mathWordNoQuestionContent() }
        return
    }
    MathWordAndroidHero(state, result, answeredCount, totalCount, complete)
    Spacer(Modifier.height(16.dp))
    if (complete) {
        MathWordAndroidResultCard(problem, questions) { model.startSelectedTask() }
        Spacer(Modifier.height(16.dp))
        // Submission history wins; stored answer records are shown only when no history exists.
        if (history.isNotEmpty()) MathWordAndroidSubmissionHistory(history) else MathWordAndroidCompletedAnswerRecords(problem)
    } else {
        if (questions.isEmpty()) {
            YeCard {
                Text("应用题尚未加载", color = yeMuted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                OliveButton("开始新一轮", loading = false, onClick = { model.startSelectedTask() })
            }
        } else if (totalCount > 0) {
            MathWordAndroidOverviewActionCard(model, answeredCount, totalCount, state)
            Spacer(Modifier.height(16.dp))
            MathWordAndroidAnswerRecords(questions, draft?.answers ?: emptyMap())
            if (history.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                MathWordAndroidSubmissionHistory(history)
            }
        } else YeCard { mathWordNoOverviewContent() }
    }
}

@Composable
private fun MathWordAndroidHero(state: JSONObject, result: JSONObject, answered: Int, total: Int, complete: Boolean) {
    // Score falls back from state to result average_score, then to result score.
    val average = state.double("average_score", result.double("average_score", result.double("score")))
    val pass = state.int("passing_score", result.int("passing_score", 80))
    val status = if (complete) {
        // Without a passed flag in state, success is inferred from result status.
        if (state.bool("passed", result.string("status") == "success")) "已完成" else "未完成"
    } else "进行中"
    SectionTitle("MATH WORD PROBLEM", "数学应用题", status)
    YeCard {
        MathWordAndroidHeroContent(complete, status, answered, total, average, pass, state, this)
    }
}
