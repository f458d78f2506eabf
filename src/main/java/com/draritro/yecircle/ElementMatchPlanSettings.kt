/*
 * Renders the element-match plan settings as one column: a two-option passing-score selector, a
 * field for the daily success cap, and a hint below them. The caller owns all state; this only
 * reads the given strings and reports edits through the two callbacks.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 元素消消乐对比方案配置 UI：通过分数 + 目标完成次数。
 */
@Composable
fun ElementMatchPlanSettings(
    passingScore: String,
    onPassingScoreChange: (String) -> Unit,
    maxCompletions: String,
    onMaxCompletionsChange: (String) -> Unit,
    minCompletions: Int,
    maxAllowedCompletions: Int,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("通过分数", color = yeInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Any passingScore other than "70" selects the first option, so "80", an empty string or
        // an unexpected value all highlight 80. Picking index 1 emits "70"; any other index emits
        // "80".
        SegmentRow(
            options = listOf("80 分及以上", "70 分及以上"),
            selectedIndex = if (passingScore == "70") 1 else 0,
            onSelect = { index -> onPassingScoreChange(if (index == 1) "70" else "80") },
        )
        Spacer(Modifier.height(10.dp))
        // Text is forwarded unchanged. The min and max values appear only in the label, and
        // nothing here clamps or validates the number entered.
        FullWidthTextField(
            value = maxCompletions,
            onValueChange = onMaxCompletionsChange,
            label = "每日最多成功完成次数（$minCompletions–$maxAllowedCompletions）",
        )
        Text(
            "正确率达到通过分才计为一次完成；未达标可重新开始，不占成功完成次数。默认每天最多完成 2 次。",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = yeMuted,
            fontSize = 12.sp,
        )
    }
}
