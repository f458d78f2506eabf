package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
private fun BoxIcon(
    text: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(yeLayer),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = yeBrandDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Any mode other than "count_only" and "count_min_duration", including an empty or unknown string,
 * falls through to the upper-bound duration label.
 */
private fun smartRopeConditionLabel(mode: String): String {
    return when (mode) {
        "count_only" -> "累计次数达标"
        "count_min_duration" -> "累计次数＋累计时长不少于目标"
        else -> "累计次数达标且累计时长不超过目标"
    }
}

@Composable
private fun RopeMetric(
    label: String,
    value: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = yeBrandDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = yeMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
    }
}

private fun formatRopeDuration(
    seconds: Int,
): String {
    // Negative input is clamped so it shows as "0秒" rather than a negative minute or second count.
    val total = seconds.coerceAtLeast(0)
    val minutes = total / 60
    val rest = total % 60
    // The minutes part is dropped under a minute, so 59 gives "59秒" while 125 gives "2分5秒".
    return if (minutes > 0) "${minutes}分${rest}秒" else "${rest}秒"
}

private fun formatRopeRecordTimestamp(
    epochSeconds: Long,
    timeZone: TimeZone,
): String {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    formatter.timeZone = timeZone
    // Date takes milliseconds, so seconds are scaled by 1000 here.
    return formatter.format(Date(epochSeconds * 1000))
}

private fun utcTimestamp(
    epochSeconds: Long,
): String {
    // The 'Z' is a quoted literal, so the output is only correct because the zone is pinned to UTC
    // on the next line.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date(epochSeconds * 1000))
}

// Writes a new value into a string state holder.
private fun setStringState(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}
