package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Shows elapsed reading time, the target in whole minutes, and question metrics read from detail
 * with fallbacks when keys are absent.
 */
@Composable
private fun ReadingProgressCardContent(
    elapsedMs: Int,
    targetMs: Int,
    isRecording: MutableState<Boolean>,
    recordingSeconds: MutableState<Int>,
    detail: JSONObject
) {
    Row {
        Column(modifier = Modifier.weight(1f)) {
            Text("阅读进度", color = YeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // While recording, the running segment's seconds are added to the elapsed time
            Text(
                formatReadingDuration(
                    if (isRecording.value) elapsedMs / 1000 + recordingSeconds.value else elapsedMs / 1000
                ),
                modifier = Modifier.padding(top = 4.dp),
                color = YeBrandDeep,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("目标时长", color = YeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Integer division floors the target to whole minutes, e.g. 150000 ms shows as 2 分钟.
            Text(
                "${targetMs / 60000} 分钟",
                modifier = Modifier.padding(top = 5.dp),
                color = YeInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // Progress is measured against elapsedMs only, so the bar does not move during a running
    // recording while the time text does. A targetMs of 0 gives Infinity or NaN here, which the
    // bar clamps into 0..1.
    ReadingProgressBar(elapsedMs.toFloat() / targetMs)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ReadingAndroidMetric(
            detail.int("available_question_count").toString(),
            "已生成题目",
            Modifier.weight(1f)
        )
        // Falls back to 5 questions and a passing score of 80 when detail lacks these keys.
        ReadingAndroidMetric(detail.int("question_count", 5).toString(), "目标题数", Modifier.weight(1f))
        ReadingAndroidMetric(detail.int("passing_score", 80).toString(), "通过分", Modifier.weight(1f))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(YeLayer)
            .padding(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(YeBrandDeep),
            contentAlignment = Alignment.Center
        ) {
            Text("读", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        ) {
            Text("边读边转写，读完后开始考试", color = YeInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "每段录音只进行语音转文字；达到目标时长后，点击“开始考试”，再依据全部转写生成题目。",
                modifier = Modifier.padding(top = 4.dp),
                color = YeMuted,
                fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun ReadingProgressBar(value: Float) {
    // The top padding sits inside the 3dp height, so the track and the inner fill are laid out
    // within that small box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .padding(top = 16.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(YeLayer)
    ) {
        // Clamping keeps fillMaxWidth within its allowed 0..1 range, so overrun past the target
        // shows a full bar rather than failing.
        Box(
            modifier = Modifier
                .fillMaxWidth(value.coerceIn(0f, 1f))
                .height(3.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(YeBrandDeep)
        )
    }
}

@Composable private fun ReadingAndroidMetric(value: String, title: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(YeLayer)
            .padding(horizontal = 10.dp, vertical = 10.dp)
    ) {
        Text(value, color = YeInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(title, modifier = Modifier.padding(top = 4.dp), color = YeMuted, fontSize = 10.sp)
    }
}

/**
 * Minutes are not wrapped into hours, e.g. 3725 seconds gives "62:05". Negative input gives
 * negative parts.
 */
private fun formatReadingDuration(seconds: Int): String {
    val minutes = seconds / 60
    val rest = seconds % 60
    return "%02d:%02d".format(minutes, rest)
}
