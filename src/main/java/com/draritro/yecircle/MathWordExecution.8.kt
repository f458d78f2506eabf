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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

// Prefers the state's question results, then the result's question results, then the result's items.
private fun mathWordResultItems(math: JSONObject): List<JSONObject> {
    val state = math.obj("state")
    val result = math.obj("result")
    val stateItems = state.array("question_results").objects()
    // Falls back only when a source yields no objects; a non-empty earlier list wins even if a
    // later one holds more entries.
    return stateItems.ifEmpty {
        result.array("question_results").objects().ifEmpty {
            result.array("items").objects()
        }
    }
}

@Composable
private fun MathWordAndroidCompletedAnswerRecords(math: JSONObject) {
    val items = mathWordResultItems(math)
    // The count in the header is the size of whichever source was chosen, including zero.
    SectionTitle("SUBMISSION RECORDS", "答题记录", "${items.size} 条")
    YeCard {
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
 * Whole scores print without a decimal point (8.0 gives "8"); others print with one decimal in US
 * format, so 7.25 gives "7.2" or "7.3" by rounding and never uses a comma separator.
 */
private fun formatMathScore(score: Double): String =
    if (score % 1.0 == 0.0) score.toInt().toString() else String.format(Locale.US, "%.1f", score)
