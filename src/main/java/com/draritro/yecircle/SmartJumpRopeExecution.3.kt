package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card that lists the day's jump rope totals and per-batch device records, with its close button.
@Composable
private fun SmartJumpRopeExecutionContent(
    model: AppViewModel,
    smartBluetoothManager: SmartJumpRopeBluetoothManager,
    batches: List<AndroidJumpRopeRecord>,
    totalCount: Int,
    hasPending: Boolean,
    pendingCount: Int,
    smartJumpRopeDialogVisible: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .widthIn(max = 560.dp)
            .heightIn(max = 680.dp)
            .background(Color.White, RoundedCornerShape(22.dp))
            .padding(20.dp)
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("当日总计明细", color = yeInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("按设备记录时间列出每批次数", modifier = Modifier.padding(top = 4.dp), color = yeMuted, fontSize = 11.sp)
            }
            // Closing only clears the shared visibility flag; the caller owns that state.
            SoftButton("关闭", onClick = { smartJumpRopeDialogVisible.value = false })
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth().background(yeLayer, RoundedCornerShape(13.dp)).padding(13.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("设备当日总计", color = yeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The device daily total is read from the model, not summed from batches, so it can
            // differ from the batch sum shown below.
            Text("${model.smartJumpRopeDailyTotalCount.value} 次", color = yeBrandDeep, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(13.dp))
        // totalCount is passed in rather than derived here; callers decide whether it matches the
        // sum of the listed batches.
        Text("设备训练批次  ${batches.size} 批 · 合计 $totalCount 次", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (batches.isEmpty()) {
            Text("暂无已读取的当日设备批次记录。连接 QN-Rope 并读取当天累计记录后，这里会显示每批的时间和次数。", modifier = Modifier.padding(vertical = 12.dp), color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp)
        } else {
            // Scrolls only the batch list; weight(1f, fill = false) lets it shrink to fit under
            // the 680.dp cap so the header and pending note stay visible, without stretching when
            // there are few batches.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (batch in batches) {
                    Row(Modifier.fillMaxWidth().background(yeLayer, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Timestamps are formatted in the child's time zone from the Bluetooth
                            // manager, so the listed times follow that zone rather than the
                            // phone's.
                            Text(formatRopeRecordTimestamp(batch.unixTimestamp, smartBluetoothManager.childTimeZone), color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("设备记录序号 ${batch.sequence}", modifier = Modifier.padding(top = 3.dp), color = yeMuted, fontSize = 10.sp)
                        }
                        // Negative counts are shown as 0, e.g. a count of -3 displays "0 次"; the
                        // raw value is left unchanged in the record.
                        Text("${batch.count.coerceAtLeast(0)} 次", color = yeBrandDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The note appears only when a pending flag is set and at least one live count exists; a
        // pending state with zero counts shows nothing.
        if (hasPending && pendingCount > 0) {
            Spacer(Modifier.height(10.dp))
            Text("本次训练还有 $pendingCount 次实时计数尚未形成设备历史批次；结束并读取设备记录后，才会出现对应的设备时间戳。", color = yeMuted, fontSize = 10.sp, lineHeight = 15.sp)
        }
    }
}
