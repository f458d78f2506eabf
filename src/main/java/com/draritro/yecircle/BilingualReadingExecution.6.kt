package com.draritro.yecircle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card body for the read-aloud recorder. Every label, hint and enabled state is derived from the
 * flags passed in, and this function holds no state of its own.
 */
@Composable
private fun ColumnScope.ReadingRecorderAndroidCardContent(
    reading: Boolean,
    examPending: Boolean,
    transcribing: Boolean,
    generating: Boolean,
    pendingChunks: Int,
    recordingPaused: Boolean,
    countdownActive: Boolean,
    onStartExam: () -> Unit,
    countdownSeconds: Int,
    chunkSeconds: Int,
    onRecordAction: () -> Unit,
    stopRequested: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text("READ ALOUD", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
            Text(
                when {
                    reading -> "正在结束本轮朗读"
                    countdownActive -> "正在录制本段朗读"
                    recordingPaused -> "已暂停当前朗读"
                    generating -> "正在生成考试题目"
                    transcribing -> "正在转写录音"
                    pendingChunks > 0 -> "有录音待转写"
                    else -> "完成今天的自由朗读"
                },
                color = yeInk,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
        // This badge uses a different order from the title. Generating and pending chunks are
        // checked before paused, so a paused session with 2 chunks waiting shows "2 段待转写".
        Text(
            if (reading) "请稍候" else if (countdownActive) "${countdownSeconds} 秒" else if (generating) "准备考试" else if (transcribing) "转写中" else if (pendingChunks > 0) "${pendingChunks} 段待转写" else if (recordingPaused) "可继续" else "每段约 ${chunkSeconds} 秒",
            color = yeBrandDeep,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    Text(
        "可以朗读中文、英文或中英混合内容。每段录完立即转写；全部阅读完成后，点击开始考试生成题目。",
        color = yeMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 11.dp)
    )
    // The record and pause buttons stay disabled while a round is ending or an exam is ready to
    // start. This keeps a new recording from beginning over either state.
    val lockWhileBusy = reading || examPending
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (reading) {
            Text("本轮正在结束，后台完成后将退出", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        } else if (countdownActive || recordingPaused) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                OliveButton(if (countdownActive) "暂停" else "继续", Modifier.weight(1f), !lockWhileBusy, onRecordAction)
                // Terminate is never disabled by lockWhileBusy. It only raises stopRequested and
                // leaves the caller to act on it. The lambda is remembered so the click handler is
                // not recreated on each recomposition.
                SoftButton("终止", Modifier.weight(1f), remember { { stopRequested.value = true } })
            }
            Text(
                if (countdownActive) "点按暂停，或点按终止结束本轮朗读" else "点按继续恢复录音，或点按终止结束本轮朗读",
                color = yeBrandDeep,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp)
            )
        } else {
            OliveButton("开始录音", Modifier.fillMaxWidth(), !lockWhileBusy, onRecordAction)
            Text("点按开始录音", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        }
    }
    // Only one status line shows. Ending a round comes first, then transcribing, then chunks
    // waiting to be transcribed, then paused.
    if (reading) Text("正在等待本轮录音结束。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    else if (transcribing) Text(
        if (generating) "正在把全部转写文本交给 AI 生成考试题目，请稍候。" else "正在对录音段进行语音转文字；转写完成后可继续朗读。",
        color = yeMuted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 11.dp)
    )
    else if (pendingChunks > 0) Text("有 $pendingChunks 段录音等待转写；录音会保留，可稍后重试。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    else if (recordingPaused) Text("当前分段已暂存，可继续录音。", color = yeMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 11.dp))
    // The exam button looks enabled only when an exam is pending, no countdown is running, no
    // transcription is in progress and the round is not ending.
    SoftButton(
        when {
            reading -> "本轮结束中"
            generating -> "正在生成考试题目"
            transcribing -> "正在转写录音"
            examPending -> "开始考试"
            else -> "达到目标时长后开始考试"
        },
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .then(
                 if (reading) Modifier.alphaDisabled() else
                 if (examPending && !countdownActive && !transcribing) Modifier
                else Modifier.alphaDisabled()
            ),
        onClick = onStartExam
    )
}
