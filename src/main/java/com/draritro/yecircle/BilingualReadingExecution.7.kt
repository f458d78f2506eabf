package com.draritro.yecircle

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.TimeZone

private sealed class ReadingExecutionStage {
    object Initializing : ReadingExecutionStage()

    data class Recording(val text: String, val totalSegments: Int) : ReadingExecutionStage()

    data class Summary(val summary: ReadingExecutionSummary) : ReadingExecutionStage()

    object Quiz : ReadingExecutionStage()

    object Leaderboard : ReadingExecutionStage()
}

private data class ReadingRecordingTaskState(
    val isActive: Boolean,
    val phase: String,
    val role: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val transcript: String,
    val hasAiRewrite: Boolean,
)

private data class ReadingExecutionSummary(
    val readingRecordId: String,
    val taskId: String,
    val segments: List<JSONObject>,
    val leaderboard: JSONObject,
    val questions: List<JSONObject>,
)

/**
 * A recorded clip held before upload, tagged with the reading role and its length in whole
 * seconds.
 */
private data class PendingReadingAudio(
    val uri: Uri,
    val role: String,
    val durationSeconds: Int,
    val name: String,
)

@Composable
private fun ReadingSegmentAndroidCard(index: Int, json: JSONObject, zone: TimeZone) {
    val status = json.string("status")
    YeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(yeLayer),
                contentAlignment = Alignment.Center,
            ) {
                Text(index.toString(), color = yeBrandDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("第 $index 段", color = yeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(readingSegmentStatus(status), color = readingSegmentColor(status), fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // Whole seconds are truncated, then raised to at least 1, so a 0 or 999 ms segment
            // shows "1 秒" and 2500 ms shows "2 秒".
            Text("${(json.int("duration_ms") / 1000).coerceAtLeast(1)} 秒", color = yeMuted, fontSize = 11.sp)
        }
        // Optional fields are drawn only when non-blank, so absent keys add no empty rows or
        // padding.
        if (json.string("transcript").isNotBlank()) {
            Text(json.string("transcript"), color = yeInk, fontSize = 12.sp, modifier = Modifier.padding(top = 11.dp))
        }
        if (json.string("error_message").isNotBlank()) {
            Text(json.string("error_message"), color = yeRed, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        }
        if (json.string("created_at").isNotBlank()) {
            Text(formatV4Timestamp(json.string("created_at"), zone), color = yeWeak, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

private fun readingPhaseLabel(phase: String, allCompleted: Boolean): String {
    // allCompleted wins over any phase, so a "failed" or "recording" phase still shows "已完成" once
    // every part is done.
    return if (allCompleted || phase == "completed") {
        "已完成"
    } else when (phase) {
        "recording" -> "录音阶段"
        "quiz" -> "答题中"
        "failed" -> "未完成"
        else -> "准备开始"
    }
}

/**
 * Any status not listed, including an empty string, reads as pending transcription.
 */
private fun readingSegmentStatus(status: String): String {
    return when (status) {
        "failed" -> "转写失败"
        "empty" -> "无有效内容"
        "processing" -> "转写中"
        "succeeded" -> "已转写"
        else -> "待转写"
    }
}

private fun readingSegmentColor(status: String): Color {
    // "failed" and "empty" share the warning colour; unknown statuses fall back to the muted
    // colour, like the pending label.
    return when (status) {
        "failed", "empty" -> yeGold
        "succeeded" -> yeBrandDeep
        else -> yeMuted
    }
}

/**
 * Under one minute the raw seconds are shown; otherwise seconds are zero-padded, e.g. 65 gives "1
 * 分 05 秒". A negative input also takes the first branch.
 */
private fun formatReadingDuration(seconds: Int): String {
    val minutes = seconds / 60
    val remainder = seconds % 60
    return if (minutes <= 0) {
        "$seconds 秒"
    } else {
        "$minutes 分 ${remainder.toString().padStart(2, '0')} 秒"
    }
}

/**
 * This only lays a translucent layer colour behind the content; it does not block input or change
 * alpha.
 */
private fun Modifier.alphaDisabled(): Modifier {
    return this.background(yeLayer.copy(alpha = 0.55f))
}
