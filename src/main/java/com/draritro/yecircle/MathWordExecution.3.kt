package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun MathWordAndroidOverviewActionCard(
    model: AppViewModel,
    answeredCount: Int,
    totalCount: Int,
    json: JSONObject
) {
    val submitting = model.mathWordSubmitting.value
    // Complete only when there is at least one problem; with totalCount 0 an answeredCount of 0
    // would otherwise count as finished and offer a batch submit of nothing.
    val complete = totalCount > 0 && answeredCount >= totalCount
    // A blank message means no failed submission is recorded; only a non-blank one shows the retry
    // notice.
    val error = json.obj("submission_error").string("error_message")
    // Both handlers are remembered per model so recomposition reuses the same lambda instances
    // instead of allocating new ones each frame.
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

@Composable
private fun MathWordAndroidAnswerRecords(
    detail: List<JSONObject>,
    drafts: Map<Int, String>
) {
    // Pairs of 1-based problem number and saved answer, skipping problems without an answer
    val records = detail.mapIndexedNotNull { index, problem ->
        val answer = drafts[problem.int("id")].orEmpty().trim()
        // Numbering follows the position in detail, not the id, so with answers only for the 1st
        // and 3rd problems the list reads 1 and 3 and the count is 2.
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
                    // Weights 0.25, 0.55 and 0.2 sum to 1, splitting the full row width.
                    Text(
                        "第 $number 题",
                        modifier = Modifier.weight(0.25f),
                        color = yeInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Answers are cut to 80 characters before layout, and the row still ellipsizes
                    // after two lines.
                    Text(
                        answer.take(80),
                        modifier = Modifier.weight(0.55f),
                        color = yeMuted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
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
