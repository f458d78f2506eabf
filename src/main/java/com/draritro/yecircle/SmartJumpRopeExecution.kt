package com.draritro.yecircle

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SmartJumpRopeExecution(model: AppViewModel, task: ChildTask, detail: TaskDetail?) {
    val context = LocalContext.current
    val bluetooth = remember { SmartJumpRopeBluetoothManager(context) }
    var fullscreen by rememberSaveable(task.id) { mutableStateOf(false) }
    val showRecordsState = rememberSaveable(task.id) { mutableStateOf(false) }
    var showRecords by showRecordsState
    val permissions = remember {
        // Android 12 (S) and later uses the dedicated Bluetooth scan and connect permissions;
        // earlier versions need fine location to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) bluetooth.startScanning()
        else model.showNotice("需要蓝牙扫描和连接权限才能使用 QN-Rope")
    }
    val hasPermission = permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // A smallest width of 600dp or more is treated as a tablet, and tablets keep their own
    // orientation rule instead of switching to landscape for fullscreen.
    val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600

    val payload = detail?.payload ?: JSONObject()
    // Uses "progress" when it holds any fields and falls back to "state" otherwise; both may be
    // empty when there is no detail.
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    val session = payload.obj("session")
    // Either status string counts as a running session.
    val active = session.string("status") in setOf("active", "in_progress")
    val completed = taskIsCompleted(task, detail)
    val selectedToday = task.date == model.childLocalDate()
    // Live readings are only shown once the baseline for the current
    // task and connection generation has been seeded.
    var liveBaseline by remember(task.id) { mutableStateOf("") }
    // The scope changes when the task changes or the rope reconnects, so a reconnect forces a
    // fresh baseline instead of continuing from the old device counter.
    val currentLiveScope = "${task.id}:${bluetooth.connectionGeneration}"
    // Until the baseline for this scope is seeded, the UI shows 0 rather than the raw device
    // count, which may include jumps from before this session.
    val liveCount = if (bluetooth.hasLiveReading && liveBaseline == currentLiveScope) bluetooth.liveReading.count else 0
    val liveDuration = if (bluetooth.hasLiveReading && liveBaseline == currentLiveScope) bluetooth.liveReading.durationSeconds else 0

    LaunchedEffect(task.id, model.timezone.value) {
        // A blank timezone setting falls back to America/Chicago, so the rope always has a
        // concrete zone for its day boundaries.
        val timeZone = TimeZone.getTimeZone(model.timezone.value.ifBlank { "America/Chicago" })
        bluetooth.setChildTimeZone(timeZone)
        // Scanning starts on entry only if permission is already held; otherwise it waits for the
        // permission button, whose callback starts scanning once every permission is granted.
        if (hasPermission) bluetooth.startScanning()
    }
    // The local total is prepared again when the task, its date or the selected child changes, so
    // it never carries over from another child or day.
    LaunchedEffect(task.id, task.date, model.selectedChild.value.id) {
        model.prepareSmartJumpRopeLocalTotal(task)
    }
    LaunchedEffect(
        bluetooth.liveReadingSequence,
        bluetooth.connectionGeneration,
        task.id,
        selectedToday
    ) {
        // Readings are ignored unless the task is dated today, so a rope left connected while
        // viewing another day cannot add counts to it.
        if (selectedToday && bluetooth.hasLiveReading) {
            if (liveBaseline != currentLiveScope) {
                // The first reading of this scope only seeds the baseline.
                model.seedSmartJumpRopeLiveBaseline(task, bluetooth.liveReading.count)
                liveBaseline = currentLiveScope
            } else {
                // Each later reading is reported with the current time in seconds since the epoch.
                model.observeSmartJumpRopeCount(task,
                    bluetooth.liveReading.count,
                    bluetooth.liveReading.durationSeconds,
                    utcTimestamp(System.currentTimeMillis() / 1000L))
            }
        }
    }

    DisposableEffect(fullscreen, isTablet) {
        val activity = context as? Activity
        if (isTablet) {
            activity?.enforceV4DeviceOrientation()
        } else if (fullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        onDispose {
            // When the effect is replaced or this screen leaves, a phone still in landscape
            // outside fullscreen is put back to portrait.
            if (!isTablet && !fullscreen && activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }
    // The manager is remembered for the life of this composable, and its connection is released
    // when the composable leaves.
    DisposableEffect(bluetooth) { onDispose { bluetooth.release() } }

    // Once the rope is ready for today's task, start the task if it is not
    // running or done yet, then pull the records stored on the device.
    LaunchedEffect(bluetooth.isReady, task.id, selectedToday) {
        if (selectedToday && bluetooth.isReady) {
            if (!active && !completed) model.startSelectedTask()
            bluetooth.syncStoredRecords()
        }
    }
    // Runs each time a new list of synced device records arrives, but only while the selected task
    // is today's; records for another day never reach the upload.
    LaunchedEffect(bluetooth.lastSyncedRecords, task.id, selectedToday) {
        if (selectedToday && bluetooth.lastSyncedRecords.isNotEmpty()) {
            // Upload the synced hardware records together with the day totals.
            val semanticRecords = bluetooth.lastSyncedRecords
            if (semanticRecords.isEmpty()) return@LaunchedEffect
            val records = JSONArray().also { output ->
                semanticRecords.forEach { record ->
                    output.put(JSONObject()
                        .put("record_key", record.recordKey)
                        .put("recorded_at", utcTimestamp(record.unixTimestamp))
                        .put("sequence", record.sequence)
                        .put("mode", record.mode)
                        .put("setting", record.setting)
                        .put("count", record.count)
                        .put("duration_seconds", record.durationSeconds)
                        .put("platform", "android")
                        .put("device_id", bluetooth.deviceIdentifier)
                        .put("device_name", bluetooth.deviceName))
                }
            }
            val hardwareTotals = smartJumpRopeHardwareDayTotals(semanticRecords)
            val deviceReadTotal = hardwareTotals.count
            val deviceReadDuration = hardwareTotals.durationSeconds
            // A fresh random key on every sync gives each device read its own identity, so two
            // syncs of the same records produce two distinct read entries.
            val deviceReadKey = "android-read-${task.id}-${UUID.randomUUID()}"
            val deviceReadRecordedAt = utcTimestamp(System.currentTimeMillis() / 1000L)
            // The day total read from the hardware is observed first, and the target it returns is
            // what gets sent with the record upload, so the upload carries the committed value
            // rather than the raw read.
            val committedTarget = model.observeSmartJumpRopeDailyTotal(task,
                deviceReadTotal,
                deviceReadDuration,
                deviceReadRecordedAt)
            model.syncSmartJumpRope(records,
                "android-smart-rope-${task.id}-${UUID.randomUUID()}",
                committedTarget,
                deviceReadDuration,
                deviceReadKey,
                deviceReadRecordedAt)
        }
    }

    // The normal page is not composed while fullscreen, so only the dialog shows the live count
    // then.
    if (!fullscreen) {
        SectionTitle("QN-ROPE HARDWARE", "智能跳绳执行", when {
            completed -> "已完成"
            active -> "进行中"
            else -> "先连接设备"
        })
        YeCard {
            Row(verticalAlignment = Alignment.Top) {
                BoxIcon("绳")
                Column(Modifier
                    .weight(1f)
                    .padding(start = 11.dp)) {
                    Text(if (bluetooth.deviceName.isBlank()) "QN-Rope 智能跳绳" else bluetooth.deviceName,
                        color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(bluetooth.statusMessage, color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
                Text(
                    text = bluetooth.connectionState.title,
                    color = if (bluetooth.isReady) yeBrandDeep else yeGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(if (bluetooth.isReady) yeLayer else yeSand, CircleShape)
                        .padding(horizontal = 9.dp, vertical = 6.dp)
                )
            }
            if (bluetooth.isConnected) Text("FE00 服务 · FFF1 通知 · FFF2 写入", color = yeMuted,
                fontSize = 11.sp, modifier = Modifier.padding(top = 11.dp))
            if (bluetooth.isReady) {
                Spacer(Modifier.height(8.dp))
                OliveButton("全屏幕", Modifier.fillMaxWidth()) { fullscreen = true }
            }
            Spacer(Modifier.height(11.dp))
            if (!hasPermission) {
                OliveButton("允许蓝牙权限", Modifier.fillMaxWidth()) {
                    launcher.launch(permissions)
                }
            } else {
                // A connected rope is disconnected and scanned for again, a running scan is
                // stopped, and otherwise a scan starts.
                val buttonText = if (bluetooth.isConnected) "断开并重新扫描" else if (bluetooth.connectionState == SmartRopeConnectionState.SCANNING) "停止扫描" else "扫描并连接 QN-Rope"
                OliveButton(buttonText, Modifier.fillMaxWidth()) {
                    if (bluetooth.isConnected) {
                        bluetooth.disconnect(); bluetooth.startScanning()
                    } else if (bluetooth.connectionState == SmartRopeConnectionState.SCANNING) bluetooth.stopScanning()
                    else bluetooth.startScanning()
                }
            }
            bluetooth.errorMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = yeRed, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 9.dp))
            }
        }
        // The pending notice wording depends on network state: offline means records are saved on
        // this device, online means they are waiting to sync.
        if (model.smartJumpRopePendingRecordCount.value > 0) {
            val pendingText = if (!model.networkOnline.value) "当前没有网络，已在本机保存 ${model.smartJumpRopePendingRecordCount.value} 条硬件记录；恢复网络后会自动同步。" else "有 ${model.smartJumpRopePendingRecordCount.value} 条硬件记录正在等待同步。"
            Text(pendingText, color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth().background(yeLayer, RoundedCornerShape(14.dp)).padding(13.dp))
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(14.dp))
        SectionTitle("LIVE READING", "实时次数与时长", if (active) "硬件实时" else "等待开始")
        YeCard {
            liveReadingCardContent(completed, progress, bluetooth, active, model, showRecordsState, liveCount, liveDuration)
        }
        Spacer(Modifier.height(14.dp))
        SectionTitle("SERVER PROGRESS", "服务器累计进度", "按任务时间窗")
        YeCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.Top) {
                val serverTotal = progress.int("total_count")
                val validatedDailyTotal = model.smartJumpRopeDailyTotalCount.value
                // Shows the larger of the server total and the locally validated day total, so the
                // number does not drop while the server is behind the device.
                RopeMetric("累计次数", maxOf(serverTotal, validatedDailyTotal).toString())
                // With no target from the server, 1000 is shown.
                RopeMetric("目标次数", progress.int("target_count", 1000).toString())
                RopeMetric("累计时长", formatRopeDuration(progress.int("total_duration_seconds")))
            }
            Text("条件：${smartRopeConditionLabel(progress.string("condition_mode"))}", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }

    if (showRecords) {
        // Newest records come first, so the label "第 N 次" counts down from records.size to 1 and
        // the oldest record is number 1.
        val records = bluetooth.lastSyncedRecords.sortedByDescending { it.unixTimestamp }
        // Negative counts are treated as 0 in the dialog total; for example, counts 120, -1 and 30
        // total 150.
        val totalCount = records.sumOf { it.count.coerceAtLeast(0) }
        Dialog(onDismissRequest = { showRecords = false }) {
            Column(Modifier
                .background(Color.White, RoundedCornerShape(22.dp))
                .padding(14.dp)) {
                Text("硬件记录明细", color = yeBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("$totalCount 个", color = yeInk, fontSize = 24.sp, fontWeight = FontWeight.Black)
                if (active) {
                    Text("进行中会随\"实时次数\"同步更新；倒计时期间不会新增 read 行。", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(10.dp))
                when {
                    records.isEmpty() -> Text("暂时还没有硬件运动记录。本次成绩请查看“实时次数”；如果它也为 0，再检查设备连接。", color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp)
                    else -> Column(Modifier
                        .heightIn(max = 340.dp)
                        .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        records.forEachIndexed { index, record ->
                            Column(Modifier
                                .fillMaxWidth()
                                .background(yeLayer, RoundedCornerShape(14.dp))
                                .padding(11.dp)) {
                                Text("第 ${records.size - index} 次 cycle · 序号 ${record.sequence}", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text("${record.unixTimestamp} unix · ${record.count} 次 · ${formatRopeDuration(record.durationSeconds)}", color = yeMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                WideUtilityButton("关闭") { showRecords = false }
            }
        }
    }
    if (fullscreen) {
        // Full width without system-window insets lets the fullscreen view cover the whole
        // display; back and dismiss both leave fullscreen.
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            BackHandler { fullscreen = false }
            SmartJumpRopeFullscreen(liveCount) { fullscreen = false }
        }
    }
}
