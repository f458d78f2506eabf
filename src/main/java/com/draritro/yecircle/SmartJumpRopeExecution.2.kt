package com.draritro.yecircle

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun SmartJumpRopeExecution(model: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { SmartJumpRopeBluetoothManager(context) }
    val detailExpanded = remember { mutableStateOf(false) }
    var historyDate by remember { mutableStateOf(model.todayStorageDateKey()) }
    // A missing execution record becomes an empty object, so every field below falls back to its
    // default: "not_started", zero count and zero seconds.
    val json = model.smartJumpRopeExecution.value ?: JSONObject()
    val status = enum_(json, "status", "not_started")
    // Either the status string or the "completed" flag marks completion, so a record that sets
    // only one of them still counts as done.
    val isCompleted = status == "completed" || json.bool("completed", false)
    // The running flag from the model counts as active even before the stored status says
    // "in_progress", so the live view appears as soon as a session starts.
    val isActive = model.smartJumpRopeTaskRunning.value || status == "in_progress"
    val count = json.int("count", 0)
    val seconds = json.int("duration_seconds", 0)
    // The daily total may arrive as any numeric type or as a non-number; anything that is not a
    // Number shows as 0.
    val dailyCount = (model.smartJumpRopeDailyTotalCount.value as? Number)?.toInt() ?: 0
    val progress = when {
        isCompleted -> 1f
        // Progress is elapsed seconds over "max_duration_seconds" (180 when absent), capped at 1.
        // Example: 90 of 180 seconds gives 0.5; 200 seconds still gives 1. A zero maximum gives an
        // infinite or NaN ratio, and minOf keeps infinity at 1.
        isActive -> minOf(1f, seconds.toFloat() / json.int("max_duration_seconds", 180).toFloat())
        else -> 0f
    }
    // Collapses the raw status into the three values the task panel branches on. Completion wins
    // over activity, and any unknown status string is treated as "in_progress", so the panel never
    // sees a value outside these three.
    val effectiveStatus = when {
        isCompleted -> "completed"
        isActive -> "in_progress"
        status == "not_started" -> "not_started"
        else -> "in_progress"
    }

    // From Android 12 (API 31) on, connecting needs BLUETOOTH_CONNECT. Older versions gate
    // Bluetooth scanning behind fine location instead.
    val bluetoothPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Manifest.permission.BLUETOOTH_CONNECT
    } else {
        Manifest.permission.ACCESS_FINE_LOCATION
    }
    // connect() runs whatever the user answers. A denied permission still reaches the manager,
    // which must handle it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        manager.connect()
    }

    // Runs once per entry into this screen. It refreshes the daily total from stored data only,
    // without pulling today's records from the device.
    LaunchedEffect(Unit) {
        model.refreshSmartJumpRopeDailyTotal(syncTodayFromDevice = false)
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = yeBackground,
        topBar = {
            EngineTopBar(
                title = "智能跳绳专项",
                subtitle = model.todayStorageDateKey(),
                onBack = onBack,
                trailing = {
                    if (isActive) {
                        // Stops the model session before the manager, so the task is no longer
                        // marked running when the device side winds down.
                        TextButton(onClick = {
                            model.stopSmartJumpRopeTaskSession()
                            manager.finishForTask()
                        }) {
                            Text("结束收尾", color = yeDanger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    } else if (isCompleted) {
                        TextButton(onClick = onBack) {
                            Text("完成", color = yeBrandDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            EngineHero(
                eyebrow = "智能跳绳专项",
                title = "连接 QN-Rope 设备，独立记录跳绳次数",
                description = "当前只专注智能跳绳设备，手动记录通道已关闭。完成时长后才允许结束任务。",
                progress = progress
            )

            StatTriple(
                first = "设备次数" to "$count",
                second = "运动时长" to "${seconds}秒",
                third = "当天总计次数" to "$dailyCount"
            )

            EngineCard("任务状态", style = EngineCardStyle.Soft) {
                EngineTaskPanel(
                    status = effectiveStatus,
                    primaryText = when (effectiveStatus) {
                        "completed" -> "任务已完成，可以结束收尾。"
                        "in_progress" -> "" // 已在上方统计框显示，此处留空避免重复
                        else -> "未开始跳绳，请先连接 QN-Rope 后点击“开始任务”。"
                    },
                    progress = progress,
                    hint = when (effectiveStatus) {
                        "completed" -> "结束后可读取设备当天计数记录，并将数量累计到今日项目总计。"
                        "in_progress" -> "" // 详细提示已在上方统计框显示
                        else -> "开始跳绳计时后再读取设备记录。"
                    },
                    horizontalStyle = false,
                    content = {
                        SmartJumpRopeExecutionContent(
                            isCompleted = isCompleted,
                            json = json,
                            manager = manager,
                            isActive = isActive,
                            model = model,
                            expanded = detailExpanded,
                            count = count,
                            seconds = seconds
                        )
                    }
                )
            }

            // The whole connection card is hidden when the manager reports no support, so connect,
            // disconnect and read actions are unreachable there.
            if (manager.isSupported()) {
                EngineCard("连接状态", style = EngineCardStyle.Soft) {
                    Text(manager.statusText, color = yeInk, fontSize = 12.sp, lineHeight = 18.sp)
                    // An error message takes priority; the live reading summary shows only while
                    // the error text is blank.
                    Text(manager.errorText.ifBlank { manager.liveReading.summary }, modifier = Modifier.padding(top = 6.dp), color = yeMuted, fontSize = 11.sp, lineHeight = 17.sp)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OliveButton("连接设备", Modifier.weight(1f), enabled = !manager.isConnecting()) {
                            val hasPermission = context.checkSelfPermission(bluetoothPermission) == PackageManager.PERMISSION_GRANTED
                            if (hasPermission) {
                                manager.connect()
                            } else {
                                permissionLauncher.launch(bluetoothPermission)
                            }
                        }
                        // Disconnect is blocked while stored records are being read, so a sync in
                        // progress is not cut off.
                        OliveButton("断开", Modifier.weight(1f), outline = true, enabled = !manager.isReadingStoredData() && (manager.isConnecting() || manager.isConnected())) {
                            manager.disconnect()
                        }
                    }
                    if (manager.activeDevice.isNotBlank()) {
                        Text("设备：${manager.activeDevice}", modifier = Modifier.padding(top = 6.dp), color = yeMuted, fontSize = 10.sp)
                    }
                    // Reading is allowed while still connecting, not only once connected; the same
                    // check guards the disconnect button.
                    OliveButton("读取当天记录", Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !manager.isReadingStoredData() && (manager.isConnecting() || manager.isConnected()), outline = true) {
                        manager.syncStoredRecords()
                    }
                    val history = manager.storedSyncSummary()
                    // Readings are assumed newest first, so the first entry is shown as the
                    // latest. An empty success means the device had no new records for today.
                    history.onSuccess { readings ->
                        val latest = readings.firstOrNull()
                        if (latest == null) {
                            Text("设备当天暂无新计数记录", modifier = Modifier.padding(top = 10.dp), color = yeMuted, fontSize = 11.sp)
                        } else {
                            Text("本次新增 ${readings.size} 条记录，每条记录都会独立提交到服务器", modifier = Modifier.padding(top = 10.dp), color = yeMuted, fontSize = 11.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("最新记录：${latest.count} 次，${formatRopeDuration(latest.durationSeconds)}，${latest.batteryLabel}", color = yeBrandDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }.onFailure {
                        Text(it.message ?: "读取当天记录失败", modifier = Modifier.padding(top = 10.dp), color = yeDanger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    if (manager.isReadingStoredData()) {
                        Text("正在读取设备记录…", modifier = Modifier.padding(top = 8.dp), color = yeBrand, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Ends the session and finishes the device before leaving, whether or not the task was
            // completed.
            Button(
                onClick = {
                    model.stopSmartJumpRopeTaskSession()
                    manager.finishForTask()
                    onBack()
                },
                modifier = Modifier.fillMaxWidth().pressScale().defaultMinSize(minHeight = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isCompleted) yeBrand else yeDanger),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(
                    if (isCompleted) "完成并返回" else "结束任务收尾",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

        }
    }
}

@Composable
private fun ColumnScope.SmartJumpRopeExecutionContent(
    isCompleted: Boolean,
    json: JSONObject,
    manager: SmartJumpRopeBluetoothManager,
    isActive: Boolean,
    model: AppViewModel,
    expanded: MutableState<Boolean>,
    count: Int,
    seconds: Int
) {
    when {
        isCompleted -> {
            Text("本次智能跳绳任务已完成", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val completionCount = json.int("completion_count")
            val totalCompletions = json.int("max_completions", 1)
            // Another round is possible only while completions are below the plan limit.
            // "max_completions" defaults to 1, so a single completion reaches the limit.
            val hasRemainingCompletions = completionCount < totalCompletions
            Text(
                "已完成 $completionCount / $totalCompletions 次，剩余 ${json.int("remainder_count")} 次会保留到当天累计中。" +
                    if (hasRemainingCompletions) "可继续读取新增的硬件记录完成下一轮。" else "已达到本计划完成上限。",
                modifier = Modifier.padding(top = 7.dp),
                color = yeMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(11.dp))
            val readStoredButtonLabel = when {
                manager.isReadingStoredData() -> "正在读取当天累计记录…"
                hasRemainingCompletions -> "开始下一轮：读取当天累计记录"
                else -> "再次读取当天累计记录"
            }
            // Once the limit is reached the button stays disabled, even though its label still
            // reads "read again".
            OliveButton(
                readStoredButtonLabel,
                Modifier.fillMaxWidth(),
                enabled = !manager.isReadingStoredData() && manager.isReady() && hasRemainingCompletions,
                onClick = { manager.syncStoredRecords() }
            )
        }
        isActive -> {
            // 大号数字统计框
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // 左侧：跳绳次数
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "$count",
                        color = yeBrandDeep,
                        fontSize = 62.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text("当前跳绳次数", color = yeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // 右侧：运动时长
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        formatRopeDuration(seconds),
                        color = yeBrandDeep,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text("当前跳绳时长", color = yeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(manager.liveReading.batteryLabel, modifier = Modifier.padding(top = 8.dp), color = yeMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "跳绳结束后读取设备当天累计记录；当天未清理的记录会再次读取，重复读取不会重复提交。",
                color = yeMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(11.dp))
            OliveButton(
                if (manager.isReadingStoredData()) "正在读取设备记录…" else "读取当天累计记录",
                Modifier.fillMaxWidth(),
                enabled = !manager.isReadingStoredData() && manager.isReady(),
                onClick = { manager.syncStoredRecords() }
            )
        }
        else -> {
            Text(
                text = when {
                    // The "failed" flag shows only in the not-started branch, telling the user the
                    // previous round ran past the maximum duration.
                    json.bool("failed") -> "上一轮超过了最长时长，请重新开始。"
                    else -> "开始前先连接 QN-Rope；跳绳时手机会以大数字显示设备实时次数和时长。"
                },
                color = yeMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
            Spacer(Modifier.height(12.dp))
            val startButtonLabel = if (manager.isReady()) "开始任务" else "请先连接 QN-Rope"
            // Starting requires a ready device. Manual counting is closed, so no task can start
            // without the rope connected.
            OliveButton(
                startButtonLabel,
                Modifier.fillMaxWidth(),
                enabled = manager.isReady(),
                onClick = { model.startSelectedTask() }
            )
        }
    }

    // 当天累计次数行（所有状态都显示）
    Spacer(Modifier.height(14.dp))
    // Tapping only sets the shared expanded flag; whatever reads that state decides what it shows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(yeLayer, RoundedCornerShape(12.dp))
            .clickable { expanded.value = true }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("当日总计次数", color = yeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(
                "点击查看设备训练批次",
                modifier = Modifier.padding(top = 3.dp),
                color = yeMuted,
                fontSize = 10.sp
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the stat row, this prints the raw state value, so a null or non-integer
            // number appears as it is.
            Text(
                "${model.smartJumpRopeDailyTotalCount.value}",
                color = yeBrandDeep,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text("  ›", color = yeMuted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Splits seconds into minutes and remaining seconds. Example: 125 gives "2分5秒" and 45 gives "45秒".
 * The minutes part is left out when it is zero.
 */
private fun formatRopeDuration(totalSeconds: Int): String {
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return if (minutes > 0) "${minutes}分${seconds}秒" else "${seconds}秒"
}

/** 统计卡片 */
@Composable
fun RowScope.Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(yeDarkLayer, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(value, color = yeBrandSoft, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = yeDarkMuted, fontSize = 10.sp)
    }
}
