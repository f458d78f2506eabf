/*
 * Renders the execution screen for a smart jump rope task and connects a
 * SmartJumpRopeBluetoothManager to the AppViewModel. The task detail payload supplies server
 * progress and session status, while the manager supplies connection state, live readings and
 * records read from the device. Live readings pass through a per-task, per-connection baseline
 * before they reach the model. Once the device is ready, the screen starts the task, asks the
 * device for its stored records, and uploads them together with day totals. A fullscreen dialog
 * and a records dialog sit on top of the main cards, and on phones the activity's orientation
 * follows the fullscreen flag.
 */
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
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.text.style.TextAlign
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry composable for one task. The manager is remembered without a key, so it lives as long as
 * this composable stays in the composition and is closed by the disposable effect further down.
 * The fullscreen and records flags are saved per task id, so they survive recreation but reset
 * when a different task is shown.
 */
@Composable
fun SmartJumpRopeExecution(model: AppViewModel, task: ChildTask, detail: TaskDetail?) {
    val context = LocalContext.current
    val bluetooth = remember { SmartJumpRopeBluetoothManager(context) }
    var fullscreen by rememberSaveable(task.id) { mutableStateOf(false) }
    val showRecordsState = rememberSaveable(task.id) { mutableStateOf(false) }
    var showRecords by showRecordsState
    // On API level S and later, scanning and connecting need the two Bluetooth runtime
    // permissions. On older versions, scanning needs fine location instead.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Scanning starts only when every requested permission was granted; a single denial shows a
    // notice instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) bluetooth.startScanning()
        else model.showNotice("需要蓝牙扫描和连接权限才能使用 QN-Rope")
    }
    // Checked on every recomposition, so the screen switches from the permission button to the
    // scan button once the grants are in place and it recomposes.
    val hasPermission = permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // A smallest width of 600dp or more counts as a tablet. Tablets take their own orientation
    // path in the effect below and never get the landscape forcing.
    val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600

    // A null detail yields an empty JSONObject, so every read below falls back to its default
    // value.
    val payload = detail?.payload ?: JSONObject()
    // The progress object is preferred; when it is missing or has no keys, the state object is
    // read in its place.
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    val session = payload.obj("session")
    // Only these two status strings count as a running session; any other status, including an
    // absent one, is inactive.
    val active = session.string("status") in setOf("active", "in_progress")
    val completed = taskIsCompleted(task, detail)
    // Device traffic is handled only when the task's date equals the child's local date, so a task
    // for another day never seeds, observes or uploads readings.
    val selectedToday = task.date == model.childLocalDate()
    // Live readings are only shown once the baseline for the current
    // task and connection generation has been seeded.
    var liveBaseline by remember(task.id) { mutableStateOf("") }
    // For example, task 42 on connection generation 3 gives the scope "42:3". A reconnect changes
    // the generation and therefore the scope, so the next reading seeds again instead of being
    // counted as progress.
    val currentLiveScope = "${task.id}:${bluetooth.connectionGeneration}"
    // Until the baseline matches the current scope, both values show 0, which hides a reading that
    // belongs to an earlier connection or task.
    val liveCount = if (bluetooth.hasLiveReading && liveBaseline == currentLiveScope) bluetooth.liveReading.count else 0
    val liveDuration = if (bluetooth.hasLiveReading && liveBaseline == currentLiveScope) bluetooth.liveReading.durationSeconds else 0

    // Keyed on the task and the timezone value, so a timezone change reassigns the zone and, if
    // permissions are held, starts scanning again. A blank timezone falls back to America/Chicago.
    LaunchedEffect(task.id, model.timezone.value) {
        val timeZone = TimeZone.getTimeZone(model.timezone.value.ifBlank { "America/Chicago" })
        bluetooth.childTimeZone = timeZone
        if (hasPermission) bluetooth.startScanning()
    }
    // Re-prepared whenever the task, its date or the selected child changes, so the local daily
    // total refers to the child and day on screen.
    LaunchedEffect(task.id, task.date, model.selectedChild.value.id) {
        model.prepareSmartJumpRopeLocalTotal(task)
    }
    // Relaunches whenever the reading sequence value changes, and also on reconnect, on a task
    // change or when the task stops or starts matching today. A reading with an unchanged count is
    // therefore still handled when the sequence advances.
    LaunchedEffect(
        bluetooth.liveReadingSequence,
        bluetooth.connectionGeneration,
        task.id,
        selectedToday
    ) {
        if (selectedToday && bluetooth.hasLiveReading) {
            if (liveBaseline != currentLiveScope) {
                // The first reading of this scope only seeds the baseline.
                model.seedSmartJumpRopeLiveBaseline(task, bluetooth.liveReading.count)
                // Setting the baseline after seeding sends the next reading in the same scope to
                // the observe branch, and it also unhides liveCount and liveDuration above.
                liveBaseline = currentLiveScope
            } else {
                // Count and duration are forwarded with the current time as a UTC timestamp at
                // whole-second precision.
                model.observeSmartJumpRopeCount(task,
                    bluetooth.liveReading.count,
                    bluetooth.liveReading.durationSeconds,
                    utcTimestamp(System.currentTimeMillis() / 1000L))
            }
        }
    }

    // Phones go landscape while fullscreen and back to portrait when fullscreen closes. The
    // portrait reset only touches an activity that currently requests landscape, so any other
    // requested orientation is left alone.
    DisposableEffect(fullscreen, isTablet) {
        val activity = context as? Activity
        if (isTablet) {
            // Tablets take this call on every key change, whatever the fullscreen flag is.
            activity?.enforceV4DeviceOrientation()
        } else if (fullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The dispose block sees the flag values captured when this effect started, so it acts
        // only in the phone, non-fullscreen case. Because the effect is keyed on fullscreen, the
        // block runs on every toggle as well as when the screen leaves.
        onDispose {
            if (!isTablet && !fullscreen && activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }
    // Closing is tied to leaving the composition, because the manager itself is only remembered
    // and has no other owner here.
    DisposableEffect(bluetooth) { onDispose { bluetooth.close() } }

    // Once the rope is ready for today's task, start the task if it is not
    // running or done yet, then pull the records stored on the device.
    LaunchedEffect(bluetooth.isReady, task.id, selectedToday) {
        // The effect relaunches each time readiness flips, so every reconnect that reaches ready
        // triggers another stored-record sync.
        if (selectedToday && bluetooth.isReady) {
            if (!active && !completed) model.startSelectedTask()
            bluetooth.syncStoredRecords()
        }
    }
    // Keyed on the record list itself, so each new list from the device produces one upload pass;
    // an empty list does nothing.
    LaunchedEffect(bluetooth.lastSyncedRecords, task.id, selectedToday) {
        if (selectedToday && bluetooth.lastSyncedRecords.isNotEmpty()) {
            // Upload the synced hardware records together with the day totals.
            val semanticRecords = bluetooth.lastSyncedRecords
            if (semanticRecords.isEmpty()) return@LaunchedEffect
            // Each record becomes one JSON object with its own key, UTC time, sequence, mode,
            // setting, count and duration. It is tagged with the platform and with the identifier
            // and name of the manager's current device.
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
            // The totals come from smartJumpRopeHardwareDayTotals over the same records, and their
            // count and duration describe what was read from the device in this pass.
            val hardwareTotals = smartJumpRopeHardwareDayTotals(semanticRecords)
            val deviceReadTotal = hardwareTotals.count
            val deviceReadDuration = hardwareTotals.durationSeconds
            // The random UUID makes both the read key and the sync key unique per upload, so two
            // uploads of the same records are still told apart.
            val deviceReadKey = "android-read-${task.id}-${UUID.randomUUID()}"
            val deviceReadRecordedAt = utcTimestamp(System.currentTimeMillis() / 1000L)
            // The model first observes the device total and returns a target. The sync call
            // receives that returned value, not the raw device count, together with the device
            // duration, read key and timestamp.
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

    // While fullscreen, the cards are not drawn and only the fullscreen dialog remains.
    if (!fullscreen) {
        // Completed is checked before active, so a finished task with a still-active session shows
        // the finished label.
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
                    // A blank device name, such as before any device is known, shows the generic
                    // product label.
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
            // The fullscreen button appears only once the rope is ready.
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
                // Three cases: when connected, the button offers disconnect and rescan; while
                // scanning, it offers stop; otherwise, it offers scan and connect.
                val buttonText = if (bluetooth.isConnected) "断开并重新扫描" else if (bluetooth.connectionState == SmartRopeConnectionState.SCANNING) "停止扫描" else "扫描并连接 QN-Rope"
                OliveButton(buttonText, Modifier.fillMaxWidth()) {
                    if (bluetooth.isConnected) {
                        // Disconnecting comes first, so the new scan starts from a dropped link.
                        bluetooth.disconnect(); bluetooth.startScanning()
                    } else if (bluetooth.connectionState == SmartRopeConnectionState.SCANNING) bluetooth.stopScanning()
                    else bluetooth.startScanning()
                }
            }
            // A null or blank error message draws nothing.
            bluetooth.errorMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = yeRed, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 9.dp))
            }
        }
        // Shown only while records wait for upload; the wording depends on whether the model
        // reports the network as online.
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
                // The total is the larger of the server total and the model's daily total, so a
                // device total not yet on the server still shows. For example, server 300 and
                // daily 420 show 420. The target defaults to 1000 when the payload has none.
                val serverTotal = progress.int("total_count")
                val validatedDailyTotal = model.smartJumpRopeDailyTotalCount.value
                RopeMetric("累计次数", maxOf(serverTotal, validatedDailyTotal).toString())
                RopeMetric("目标次数", progress.int("target_count", 1000).toString())
                RopeMetric("累计时长", formatRopeDuration(progress.int("total_duration_seconds")))
            }
            Text("条件：${smartRopeConditionLabel(progress.string("condition_mode"))}", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }

    if (showRecords) {
        // Sorted newest first by device timestamp. The total adds counts with negatives clamped to
        // 0, so counts of 120, -5 and 80 give 200.
        val records = bluetooth.lastSyncedRecords.sortedByDescending { it.unixTimestamp }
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
                                // Because the list is newest first, index 0 gets the highest
                                // number: with three records, the top row reads 3 and the bottom
                                // row reads 1.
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
        // The dialog ignores the platform width and system window fitting so the count can fill
        // the screen. Back and dismiss both only clear the flag, which also reruns the orientation
        // effect.
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            BackHandler { fullscreen = false }
            SmartJumpRopeFullscreen(liveCount) { fullscreen = false }
        }
    }
}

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
    // The card is capped at 560dp wide and 680dp tall; the batch list below takes the height that
    // is left and scrolls.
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
            SoftButton("关闭", onClick = { smartJumpRopeDialogVisible.value = false })
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth().background(yeLayer, RoundedCornerShape(13.dp)).padding(13.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("设备当日总计", color = yeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The headline figure comes from the model's daily total, while the line below sums
            // the batches passed in by the caller, so the two can differ.
            Text("${model.smartJumpRopeDailyTotalCount.value} 次", color = yeBrandDeep, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(13.dp))
        Text("设备训练批次  ${batches.size} 批 · 合计 $totalCount 次", color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (batches.isEmpty()) {
            Text("暂无已读取的当日设备批次记录。连接 QN-Rope 并读取当天累计记录后，这里会显示每批的时间和次数。", modifier = Modifier.padding(vertical = 12.dp), color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp)
        } else {
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (batch in batches) {
                    Row(Modifier.fillMaxWidth().background(yeLayer, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Batch times are formatted in the child time zone stored on the
                            // manager.
                            Text(formatRopeRecordTimestamp(batch.unixTimestamp, smartBluetoothManager.childTimeZone), color = yeInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("设备记录序号 ${batch.sequence}", modifier = Modifier.padding(top = 3.dp), color = yeMuted, fontSize = 10.sp)
                        }
                        Text("${batch.count.coerceAtLeast(0)} 次", color = yeBrandDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The pending note needs both the flag and a positive count.
        if (hasPending && pendingCount > 0) {
            Spacer(Modifier.height(10.dp))
            Text("本次训练还有 $pendingCount 次实时计数尚未形成设备历史批次；结束并读取设备记录后，才会出现对应的设备时间戳。", color = yeMuted, fontSize = 10.sp, lineHeight = 15.sp)
        }
    }
}

// Fullscreen jump-rope view: a return button and the current jump count.
@Composable
private fun SmartJumpRopeFullscreen(jumpCount: Int, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(YeBrandDark),
        contentAlignment = Alignment.Center,
    ) {
        // The button is pinned to the top start corner, while the count stays centered in the box.
        SoftButton(
            text = "返回",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(22.dp),
            onClick = onBack,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "当前跳绳次数",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // Negative counts are shown as 0.
            Text(
                jumpCount.coerceAtLeast(0).toString(),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 168.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 178.sp,
            )
        }
    }
}

/**
 * Draws a 40dp rounded tile with one short text centered on it. Clip comes before background, so
 * the fill follows the rounded shape.
 */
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
 * Any mode other than the two named ones, including an absent mode, gets the third label.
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
    // The value is drawn above its label, and both are centered in the column.
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = yeBrandDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = yeMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
    }
}

/**
 * Negative input is clamped to 0. For example, 125 seconds gives 2 minutes and 5 seconds, while 45
 * seconds drops the minutes part.
 */
private fun formatRopeDuration(
    seconds: Int,
): String {
    val total = seconds.coerceAtLeast(0)
    val minutes = total / 60
    val rest = total % 60
    return if (minutes > 0) "${minutes}分${rest}秒" else "${rest}秒"
}

/**
 * Seconds are multiplied by 1000 for Date. A new formatter is built on each call because
 * SimpleDateFormat keeps mutable state and is not shared.
 */
private fun formatRopeRecordTimestamp(
    epochSeconds: Long,
    timeZone: TimeZone,
): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    formatter.timeZone = timeZone
    return formatter.format(Date(epochSeconds * 1000))
}

/**
 * Produces ISO 8601 style text in UTC with a literal Z and whole-second precision; the US locale
 * keeps the digits ASCII.
 */
private fun utcTimestamp(
    epochSeconds: Long,
): String {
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

// The live reading card: this session's count and time from the rope, its state, and the way to
// the hardware records.
@Composable
private fun ColumnScope.liveReadingCardContent(
    completed: Boolean,
    progress: JSONObject,
    bluetooth: SmartJumpRopeBluetoothManager,
    active: Boolean,
    model: AppViewModel,
    showRecordsState: MutableState<Boolean>,
    liveCount: Int,
    liveDuration: Int,
) {
    // Today's total uses the same larger-of rule as the server progress card.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.Top) {
        RopeMetric("实时次数", liveCount.toString())
        RopeMetric("实时时长", formatRopeDuration(liveDuration))
        RopeMetric("今日累计", maxOf(model.smartJumpRopeDailyTotalCount.value, progress.int("total_count")).toString())
    }
    Text(
        when {
            completed -> "今日目标已完成"
            active && bluetooth.hasLiveReading -> bluetooth.liveReading.stateTitle
            active -> "任务进行中，开始跳绳后这里会实时显示"
            else -> "连接设备后开始任务"
        },
        color = if (completed) yeBrandDeep else yeMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 10.dp)
    )
    // Opens the records dialog by writing to the saved state that the caller owns.
    WideUtilityButton("硬件记录明细") { showRecordsState.value = true }
}
