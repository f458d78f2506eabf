/*
 * These are the child-side screens: setup, tasks, data, wishes and profile. Each screen reads its
 * values from AppViewModel state and sends taps back to AppViewModel methods. Every page except
 * setup is wrapped in ChildPage, so pulling down calls app.refreshChildPage with that page's route
 * while a local flag keeps the indicator on. The data and wish screens also load once on entry
 * through LaunchedEffect. Dialogs for the history date and wish redemption are opened by local
 * state and drawn after the page content.
 */
package com.draritro.yecircle

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone
import kotlinx.coroutines.launch

// Keeps the pull-to-refresh indicator on until the page reload finishes or fails.
private suspend fun refreshChildPageWhileLoading(
    app: AppViewModel,
    page: AppRoute,
    isRefreshing: MutableState<Boolean>
) {
    // The flag is raised before the suspend call so the indicator stays visible for the whole
    // reload, not just the swipe gesture.
    isRefreshing.value = true
    try {
        app.refreshChildPage(page)
    } finally {
        // This is in finally, so the indicator also clears when the reload throws or its coroutine
        // is cancelled.
        isRefreshing.value = false
    }
}

/** A child page that reloads when pulled down. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChildPage(app: AppViewModel, page: AppRoute, content: @Composable () -> Unit) {
    // The flag lives in plain remember, so it belongs to this composition only and is not kept
    // across activity recreation.
    val refreshing = remember { mutableStateOf(false) }
    // The scope is tied to this composition: leaving the page cancels a running refresh, and the
    // finally block then resets the flag.
    val scope = rememberCoroutineScope()
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshChildPageWhileLoading(app, page, refreshing) } },
        modifier = Modifier.fillMaxSize()
    ) { content() }
}

@Composable
fun ChildSetupScreen(app: AppViewModel) {
    // The field is seeded from app.childName only once and then survives recreation. Later changes
    // to app.childName do not overwrite what the child typed.
    var name by rememberSaveable { mutableStateOf(app.childName.value) }
    // The current zone comes first and distinct drops its repeat. For example, "America/Chicago"
    // gives four entries, and a non-preset zone such as "Asia/Tokyo" gives five.
    val zones = listOf(app.timezone.value, "Asia/Shanghai", "America/Chicago", "America/New_York", "Europe/London").distinct()
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(24.dp))
        PageHeader("完善孩子资料", "CHILD SETUP", "芽")
        YeCard {
            FullWidthTextField(name, { name = it }, "孩子姓名")
            Text("时区", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            // A tap writes app.timezone directly, and that rebuilds the list. Picking
            // "Europe/London" after "Asia/Tokyo" yields four entries with London first, and Tokyo
            // is no longer offered.
            zones.forEach { zone ->
                Text(zone, color = if (zone == app.timezone.value) yeBrandDeep else yeInk, fontWeight = if (zone == app.timezone.value) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth().clickable { app.timezone.value = zone }.padding(vertical = 7.dp))
            }
            // Only the name is passed; the chosen zone is already in app.timezone.
            OliveButton("完成", Modifier.fillMaxWidth().padding(top = 8.dp)) { app.completeChildSetup(name) }
            GhostButton("退出登录", Modifier.fillMaxWidth()) { app.logout() }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChildTasksScreen(app: AppViewModel) {
    var picking by remember { mutableStateOf(false) }
    val activity = LocalActivity.current
    // Java's TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad stored zone
    // silently evaluates tasks in GMT.
    val zone = TimeZone.getTimeZone(app.timezone.value)
    val summary = app.childTaskSummary.value
    ChildPage(app, AppRoute.CHILD_TASKS) {
        ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
            PageHeader("今天的任务", "TASKS", "任", app.currentTime(), onParentClick = { app.openParent() })
            // Segment indexes follow TaskFilter.entries order, and the highlighted segment is the
            // current filter's ordinal, so reordering the enum changes both.
            SegmentRow(TaskFilter.entries.map { it.title }, app.taskFilter.value.ordinal) { index ->
                val filter = TaskFilter.entries[index]
                // Choosing HISTORY loads nothing by itself; it only opens the date picker, and
                // tasks load only when a date is confirmed.
                if (filter == TaskFilter.HISTORY) picking = true else app.loadChildTasks(filter)
            }
            if (app.taskFilter.value == TaskFilter.HISTORY) {
                // Once history is showing, this button reopens the picker to change the date.
                TextButton(onClick = { picking = true }) { Text("历史日期：${app.taskHistoryDateLabel()}", color = yeBrandDeep) }
            }
            YeCard {
                Text("完成 ${summary.completed}/${summary.total} · ${summary.rate}% · 得分 ${summary.points}", color = yeInk, fontWeight = FontWeight.Bold)
                if (!app.networkOnline.value) Text("离线中：智能跳绳记录会先保存在本机（${app.smartJumpRopePendingRecordCount.value} 条）", color = yeGold, fontSize = 12.sp)
                if (!app.screenTimeAuthorized.value) {
                    // When activity is null nothing starts, and runCatching swallows a failure to
                    // launch the settings intent, so the tap just does nothing.
                    TextButton(onClick = { runCatching { activity?.startActivity(app.screenTimeSupportIntent()) } }) { Text("开启使用情况访问", color = yeBrandDeep) }
                }
            }
            if (app.childTasks.value.isEmpty()) EmptyCard("这一天没有任务。")
            app.childTasks.value.forEach { task ->
                val status = taskExecutionStatus(task, null, zone)
                YeCard(Modifier.clickable { app.openTask(task) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CareerIconBadge(task.icon)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(task.title, color = yeInk, fontWeight = FontWeight.Bold)
                            Text("${task.category} · ${task.condition}", color = yeMuted, fontSize = 12.sp)
                            Text("按时 +${task.onTimePoints} · 超时 +${task.latePoints} · 未完成 ${task.missedPoints}${task.timeoutTime?.let { " · 截止 $it" }.orEmpty()}", color = yeMuted, fontSize = 12.sp)
                        }
                        // A server status of "missed" overrides the computed label text, but the
                        // colour still follows status.isCompleted.
                        Text(if (task.status == "missed") "未完成" else status.label, color = if (status.isCompleted) yeBrandDeep else yeGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    if (status.isCompleted) {
                        // Another round is offered only for tasks whose computed status is
                        // completed.
                        TextButton(onClick = { app.startNextTaskRound(task) }) { Text("再来一轮", color = yeBrandDeep) }
                    }
                }
            }
            Spacer(Modifier.height(112.dp))
        }
    }
    // The picker state is created inside this branch, so it is discarded on close. Each opening
    // therefore starts from app.taskHistoryDatePickerMillis() again.
    if (picking) {
        val state = rememberDatePickerState(initialSelectedDateMillis = app.taskHistoryDatePickerMillis())
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = { picking = false; state.selectedDateMillis?.let(app::loadTaskHistoryForDate) }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("取消") } }
        ) { DatePicker(state) }
    }
}

@Composable
fun ChildDataScreen(app: AppViewModel) {
    val data = app.childData.value
    val activity = LocalActivity.current
    // Keyed on Unit, this loads once each time the screen enters composition, not on
    // recomposition. Later reloads come from pull-to-refresh.
    LaunchedEffect(Unit) { app.loadChildData() }
    ChildPage(app, AppRoute.CHILD_DATA) {
        ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
            PageHeader("今日数据", "GROWTH", "数", app.currentTime(), onParentClick = { app.openParent() })
            YeCard {
                Text("连续完成 ${data.streakDays} 天", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("完成率 ${data.completionRate}% · ${data.completedTasks}/${data.totalTasks} · 本周在线 ${data.access.weeklyActiveLabel}", color = yeMuted, fontSize = 12.sp)
                Row(Modifier.padding(top = 8.dp)) {
                    // Each day gets an equal weighted column, so seven entries split the width
                    // into seven.
                    data.weeklyCompletion.forEach { day ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${day.rate}%", color = yeBrandDeep, fontSize = 11.sp)
                            Text(day.label, color = yeMuted, fontSize = 10.sp)
                        }
                    }
                }
            }
            SectionTitle("GROWTH", "五维成长")
            YeCard { data.dimensions.forEach { Text("${it.name} ${it.score}", color = yeInk, fontSize = 13.sp) } }
            SectionTitle("CAREER", "生涯", "完成 ${data.career.completedTotal}")
            YeCard {
                data.career.items.forEach { Text("${it.name} · 完成 ${it.completedCount}/${it.recordCount}", color = yeInk, fontSize = 13.sp) }
                // When there is no next milestone, the line is omitted.
                data.career.nextMilestone?.let { Text("下一个里程碑：${it.name}", color = yeBrandDeep, fontSize = 12.sp) }
            }
            SectionTitle("SAVINGS", "积分与储蓄")
            SavingsAccountCard(app, asParent = false)
            SectionTitle("SCREEN TIME", "本机使用", app.screenTime.value.totalMinutesLabel)
            YeCard {
                // At most six applications are listed, in the order the screen-time state provides
                // them.
                app.screenTime.value.applications.take(6).forEach { Text("${it.displayName} · ${it.minutesLabel}", color = yeInk, fontSize = 13.sp) }
                Text(if (app.screenTimeSynced.value) "已同步" else "尚未同步", color = yeMuted, fontSize = 12.sp)
                Row {
                    // force = true asks for a collection even when the view model would otherwise
                    // skip it.
                    SoftButton("同步使用时长", Modifier.weight(1f)) { app.collectUsageIfNeeded(force = true) }
                    // The permission button appears only while usage access is not authorised; the
                    // spacer is added with it so the layout only changes then.
                    if (!app.screenTimeAuthorized.value) {
                        Spacer(Modifier.width(8.dp))
                        SoftButton("开启权限", Modifier.weight(1f)) { runCatching { activity?.startActivity(app.screenTimeSupportIntent()) } }
                    }
                }
            }
            Spacer(Modifier.height(112.dp))
        }
    }
}

@Composable
fun ChildWishScreen(app: AppViewModel) {
    // This holds the wish waiting for confirmation; null means no dialog is shown.
    var redeeming by remember { mutableStateOf<WishItem?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { app.loadWishes() }
    ChildPage(app, AppRoute.CHILD_WISH) {
        ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
            PageHeader("我的愿望", "WISHES", "愿", app.currentTime(), onParentClick = { app.openParent() })
            YeCard { Text("可用积分 ${app.childAccounts.value.pointsLabel}", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            if (app.childWishes.value.isEmpty()) EmptyCard("还没有可兑换的愿望。")
            app.childWishes.value.forEach { wish ->
                YeCard {
                    Text(wish.title, color = yeInk, fontWeight = FontWeight.Bold)
                    if (wish.description.isNotBlank()) Text(wish.description, color = yeMuted, fontSize = 12.sp)
                    Text("${AccountSnapshot.number(wish.targetPoints)} 积分 · ${wish.frequencyLabel} · 剩余 ${wish.periodRemainingCount} 次", color = yeMuted, fontSize = 12.sp)
                    // The button is disabled when canRedeem is false. A tap only stages the wish,
                    // and points are spent after confirmation.
                    OliveButton("兑换", Modifier.fillMaxWidth().padding(top = 6.dp), enabled = wish.canRedeem) { redeeming = wish }
                }
            }
            SectionTitle("RECORDS", "兑换记录")
            // loadWishRedemptions is a suspend call, so it runs in the screen's scope and is
            // cancelled if the screen leaves.
            GhostButton("刷新记录", Modifier.fillMaxWidth()) { scope.launch { app.loadWishRedemptions() } }
            app.wishRedemptions.value.forEach { WishRedemptionCard(it) }
            Spacer(Modifier.height(112.dp))
        }
    }
    // Dismissing clears the staged wish without redeeming. Confirming clears it first, so the
    // dialog closes before redeemWish starts.
    redeeming?.let { wish ->
        ConfirmDialog("兑换愿望？", "将使用 ${AccountSnapshot.number(wish.targetPoints)} 积分兑换「${wish.title}」。", { redeeming = null }) {
            redeeming = null
            app.redeemWish(wish)
        }
    }
}

@Composable
fun ChildProfileScreen(app: AppViewModel) {
    val context = LocalContext.current
    ChildPage(app, AppRoute.CHILD_PROFILE) {
        ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
            PageHeader("我的成长", "PROFILE", "我", app.currentTime(), onParentClick = { app.openParent() })
            YeCard {
                // A blank name falls back to "孩子", the same default ChildProfile uses.
                Text(app.childName.value.ifBlank { "孩子" }, color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("时区 ${app.timezone.value} · 作息 ${app.selectedChild.value.sleepPeriod.displayLabel}", color = yeMuted, fontSize = 12.sp)
                // AI quota is shown as remaining/daily limit, and the VIP source appears only
                // while vipIsActive is true.
                Text("AI 次数 ${app.aiQuota.value.remainingToday}/${app.aiQuota.value.dailyLimit} · ${if (app.vipIsActive) "VIP ${app.vipStatus.value.sourceLabel}" else "普通账户"}", color = yeMuted, fontSize = 12.sp)
                Text("使用情况访问：${if (app.screenTimeAuthorized.value) "已开启" else "未开启"}", color = yeMuted, fontSize = 12.sp)
            }
            YeCard {
                Text("绑定码", color = yeMuted, fontSize = 12.sp)
                // A blank code shows "—", but the copy button still copies the raw value.
                Text(app.childBindingCode.value.ifBlank { "—" }, color = yeBrandDeep, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                SoftButton("复制绑定码", Modifier.fillMaxWidth()) {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.setPrimaryClip(ClipData.newPlainText("binding_code", app.childBindingCode.value))
                    app.showNotice("绑定码已复制")
                }
            }
            YeCard {
                SoftButton("手机权限", Modifier.fillMaxWidth()) { app.openPhonePermissions() }
                SoftButton("关于与更新", Modifier.fillMaxWidth().padding(top = 6.dp)) { app.openAboutUpdate() }
                SoftButton("用户建议", Modifier.fillMaxWidth().padding(top = 6.dp)) { app.openUserSuggestions() }
                SoftButton("家长模式", Modifier.fillMaxWidth().padding(top = 6.dp)) { app.openParent() }
            }
            GhostButton("退出登录", Modifier.fillMaxWidth()) { app.logout() }
            Spacer(Modifier.height(112.dp))
        }
    }
}
