package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ReadingProgressBar(progress: Float) {
    // The outer box is the full-width track and the inner box is the filled part drawn over it at
    // the same 8.dp height.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(8.dp)
            .clip(RoundedCornerShape(50))
            .background(yeLayer)
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(yeBrandDeep)
        )
    }
}

@Composable
private fun ReadingAndroidMetric(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(yeLayer)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title and subtitle are each capped at two lines with an ellipsis so metric tiles in a
        // row keep similar heights.
        Text(
            title,
            color = yeBrandDeep,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            subtitle,
            modifier = Modifier.padding(top = 3.dp),
            color = yeMuted,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ReadingRecorderAndroidCard(
    recording: Boolean,
    canRecord: Boolean,
    autoRecord: Boolean,
    visibleSegments: Int,
    localRecordingCount: Int,
    recordingSeconds: Int,
    uploading: Boolean,
    transcribing: Boolean,
    finished: Boolean,
    onRecord: () -> Unit,
    onAbandon: () -> Unit,
    onSkip: () -> Unit,
) {
    // Local UI state: the card only asks to abandon, and the dialog below decides whether
    // onAbandon is called.
    var showAbandonConfirm by remember { mutableStateOf(false) }
    Spacer(Modifier.height(16.dp))
    YeCard {
        ReadingRecorderAndroidCardContent(
            autoRecord,
            finished,
            uploading,
            transcribing,
            recordingSeconds,
            canRecord,
            recording,
            onSkip,
            visibleSegments,
            localRecordingCount,
            onRecord,
            onAbandonRequest = { showAbandonConfirm = true },
        )
    }
    // Ask before abandoning the round: confirming drops the local recordings.
    if (showAbandonConfirm) {
        // Remembered once so the dismiss lambda keeps its identity across recompositions; it only
        // clears the local flag, so cancelling keeps the recordings.
        val dismissAbandonConfirm = remember { { showAbandonConfirm = false } }
        // Keyed on onAbandon so a new callback from the caller is picked up; the dialog is hidden
        // before onAbandon runs, so it cannot stay open after the round ends.
        val confirmAbandon = remember(onAbandon) {
            { showAbandonConfirm = false; onAbandon() }
        }
        ConfirmDialog(
            "终止本轮朗读？",
            "本地缓存的录音会删除，本轮朗读将按未完成处理。",
            dismissAbandonConfirm,
            confirmAbandon
        )
    }
}
