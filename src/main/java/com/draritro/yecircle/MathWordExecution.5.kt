package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
        // A blank error hides the line; any text shows it as the last failed run.
        if (error.isNotBlank()) Text("上次分析失败：$error", modifier = Modifier.padding(top = 11.dp), color = yeGold, fontSize = 11.sp)
        Spacer(Modifier.height(13.dp))
        // Disabled while a submission is running so one tap sends the whole set only once.
        OliveButton("提交整套题并进行 AI 分析", enabled = !submitting) { viewModel.submitMathWordProblemBatch() }
    }
}

@Composable
private fun MathWordAndroidResultCard(math: JSONObject, items: List<JSONObject>, onGenerate: () -> Unit) {
    val result = math.obj("result")
    // Rows come from the AI result items, not from the problems passed in, so counts can differ
    // from the submitted set.
    val aiItems = mathWordResultItems(math)
    val state = math.obj("state")
    val avg = result.double("score", 0.0)
    // Prefer the state's average_score, then the result's average_score, and only then the single
    // score, so the shown average is 0.0 only when all three are absent.
    val passAvg = state.double("average_score", result.double("average_score", avg))
    // An explicit state.passed overrides the result status; without it, only a status of exactly
    // "success" counts as passed.
    val passed = state.bool("passed", result.string("status") == "success")
    SectionTitle("AI RESULT", "整套题分析", if (passed) "已通过" else "未通过")
    YeCard {
        Column(modifier = Modifier.background(yeLayer, RoundedCornerShape(13.dp)).padding(11.dp)) {
            // A passed set shows a label instead of the score, so the raw score appears only on
            // failure.
            Text(if (passed) "整套题已通过" else "$avg/100", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("整套题平均 ${format1(passAvg)} 分，已完成巩固练习", color = yeMuted, fontSize = 11.sp)
            Text(result.string("summary", "本次错题巩固练习已完成分析。"), modifier = Modifier.padding(top = 7.dp), color = yeInk, fontSize = 13.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(10.dp))
        aiItems.forEachIndexed { index, item ->
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(yeLayer, RoundedCornerShape(12.dp)).padding(11.dp)) {
                Text("第 ${index + 1} 题 · ${item.string("title", "题目")}", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The score is truncated toward zero, so 87.9 shows as 87.
                Text("得分：${item.double("score", 0.0).toInt()}分", color = yeMuted, fontSize = 11.sp)
                Text(item.string("analysis", ""), modifier = Modifier.padding(top = 5.dp), color = yeInk, fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        SecondaryYeButton(if (passed) "AI 分析完成，点击重新分析" else "重新进行 AI 分析", null) {
            onGenerate()
        }
    }
}
