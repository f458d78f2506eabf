package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hero card of the math word result: progress, the status badge, and the three score metrics
// with a short note below them.
@Composable
private fun MathWordAndroidUiState.MathWordAndroidHero() {
    val answered = attemptJson.int("answered_count")
    val total = attemptJson.int("total_question_count")
    // Only the exact status "completed" counts as done; any other value, including a missing one,
    // shows the not-yet-answered copy.
    val done = attemptJson.string("status") == "completed"
    Text(
        text = if (done) "答案分析" else "先作答",
        color = yeBrandDeep,
        fontSize = 27.sp,
        fontWeight = FontWeight.Black
    )
    Text(
        text = if (done) "题目、答案、得分与分析保持在同一张报告里。" else "先完成全部题目，再把答案提交给 AI 分析。",
        modifier = Modifier.padding(top = 7.dp, bottom = 20.dp),
        color = yeMuted,
        fontSize = 14.sp
    )
    YeCard {
        Row {
            // The weight lets the progress column take the leftover width, pushing the badge to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("答题进度", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Shown as answered over total, for example "3/10 题".
                Text("$answered/$total 题", modifier = Modifier.padding(top = 4.dp), color = yeInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            }
            // The badge color is keyed on the displayed status text being "已完成", not on the
            // attempt JSON status that drives the headings, so the two are checked separately.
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
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The average score goes through formatMathScore, while pass score and failure count
            // are shown as plain integers.
            MathWordMetric("平均分", formatMathScore(attemptJson.double("ai_average_score")), Modifier.weight(1f))
            MathWordMetric("通过分", attemptJson.int("pass_score").toString(), Modifier.weight(1f))
            MathWordMetric("失败次数", attemptJson.int("current_failure_count").toString(), Modifier.weight(1f))
        }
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
}
