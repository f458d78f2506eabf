package com.draritro.yecircle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Short alias for the shared dialog and label content used throughout this file.
 */
private val workspaceContent = WorkspaceScreensContent

/**
 * Points and savings with their actions: deposit or withdraw (amount, then a confirmation), a
 * loan for the child, and the account details list. Shared by the child's data page (the child's
 * own money) and the workspace's today tab (a parent acting for the child).
 */
@Composable
fun SavingsAccountCard(app: AppViewModel, asParent: Boolean) {
    // asParent picks the workspace copies of the account and finance state instead of the child's
    // own. Every read and action below follows the same flag.
    val accounts = if (asParent) app.workspaceAccounts.value else app.childAccounts.value
    val finance = if (asParent) app.workspaceFinance.value else app.childFinance.value
    // null means no transfer dialog is open. Any value other than "deposit" is labelled and sent
    // as a withdrawal.
    var direction by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    // false shows the amount step, true shows the confirmation step, for the same direction.
    var confirming by remember { mutableStateOf(false) }
    var loan by remember { mutableStateOf(false) }
    var loanAmount by remember { mutableStateOf("") }
    var details by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    YeCard {
        Row {
            Column(Modifier.weight(1f)) {
                Text("可用积分", color = yeMuted, fontSize = 12.sp)
                Text(accounts.pointsLabel, color = yeInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text("成长储蓄", color = yeMuted, fontSize = 12.sp)
                Text(accounts.savingsLabel, color = yeBrandDeep, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text("储蓄${finance.settings.savingsRateLabel} · 今日利息 ${finance.today.savingsInterestLabel} · 贷款${finance.settings.loanRateLabel}", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        Text("信用额度 ${finance.credit.limitLabel} · 可用 ${finance.credit.availableLabel} · 当前贷款 ${finance.currentLoanLabel}", color = yeMuted, fontSize = 12.sp)
        finance.loans.filter { it.status == "active" }.forEach {
            Text("贷款 ${AccountSnapshot.number(it.principalAmount)} · 剩余 ${AccountSnapshot.number(it.remainingPrincipal)} · 已还 ${it.installmentsPaid}/${it.installmentCount} 期", color = yeGold, fontSize = 12.sp)
        }
        Row(Modifier.padding(top = 8.dp)) {
            // Resetting amount and confirming makes every new transfer start at an empty amount
            // step. A finished transfer leaves confirming true.
            SoftButton("存入", Modifier.weight(1f)) { direction = "deposit"; amount = ""; confirming = false }
            Spacer(Modifier.width(6.dp))
            SoftButton("取出", Modifier.weight(1f)) { direction = "withdraw"; amount = ""; confirming = false }
            // Loans can only be requested from the child's own view.
            if (!asParent) {
                Spacer(Modifier.width(6.dp))
                SoftButton("贷款", Modifier.weight(1f)) { loan = true; loanAmount = "" }
            }
        }
        GhostButton("账户详情", Modifier.fillMaxWidth()) {
            details = true
            // The details dialog opens at once with whatever lists are already held. It fills or
            // updates when the load changes that state.
            scope.launch { if (asParent) app.loadParentSavingsDetails() else app.loadChildSavingsDetails() }
        }
    }
    direction?.let { current ->
        val label = if (current == "deposit") "存入成长储蓄" else "取出到可用积分"
        // The amount is not checked here; the raw text goes to transferSavings, which must handle
        // blank or non-numeric input.
        if (!confirming) {
            AlertDialog(
                onDismissRequest = { direction = null },
                title = { Text(label, fontWeight = FontWeight.Bold) },
                text = { FullWidthTextField(amount, { amount = it }, "操作金额", keyboardType = KeyboardType.Number) },
                confirmButton = { TextButton(onClick = { confirming = true }, content = workspaceContent.nextStepLabel) },
                dismissButton = { TextButton(onClick = { direction = null }, content = workspaceContent.cancelTransferLabel) }
            )
        } else {
            AlertDialog(
                onDismissRequest = { confirming = false },
                title = workspaceContent.confirmTransferTitle,
                text = { Text("$label $amount 积分") },
                confirmButton = {
                    TextButton(onClick = { app.transferSavings(current, amount, asParent); direction = null }, content = workspaceContent.confirmTransferLabel)
                },
                dismissButton = { TextButton(onClick = { confirming = false }, content = workspaceContent.backLabel) }
            )
        }
    }
    if (loan) {
        AlertDialog(
            onDismissRequest = { loan = false },
            title = workspaceContent.loanTitle,
            text = {
                Column {
                    // The 30 installments in this text must match the 30 passed to requestLoan
                    // below.
                    Text("可用额度 ${finance.credit.availableLabel}，分 30 期每日还款。", color = yeMuted, fontSize = 12.sp)
                    FullWidthTextField(loanAmount, { loanAmount = it }, "贷款金额（整数）", keyboardType = KeyboardType.Number)
                }
            },
            confirmButton = { TextButton(onClick = { app.requestLoan(loanAmount, 30); loan = false }, content = workspaceContent.confirmLoanLabel) },
            dismissButton = { TextButton(onClick = { loan = false }, content = workspaceContent.cancelLoanLabel) }
        )
    }
    if (details) {
        // Rebuilt from the current state on each recomposition, so results of the background load
        // appear in the open dialog.
        val items = if (asParent) accountActivityItems(app.workspaceAccountPointChanges.value, app.workspaceSavingsTransfers.value)
        else accountActivityItems(app.childAccountPointChanges.value, app.childSavingsTransfers.value)
        AlertDialog(
            onDismissRequest = { details = false },
            title = workspaceContent.accountDetailsTitle,
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // With no items, count is zero and items() adds nothing, so the placeholder is
                    // the only row.
                    if (items.isEmpty()) item(content = workspaceContent.noActivityItem)
                    items(
                        count = items.size,
                        key = SavingsAccountItemKeys({ (it as AccountActivityItem).id }, items),
                        contentType = SavingsAccountItemContentTypes(SavingsAccountNoContentType, items)
                    ) { index -> SavingsAccountActivityItemContent(items, TimeZone.getTimeZone(app.timezone.value))(this, index) }
                }
            },
            confirmButton = { TextButton(onClick = { details = false }, content = workspaceContent.doneLabel) }
        )
    }
}

@Composable
fun ChildWorkspaceScreen(app: AppViewModel) {
    val child = app.selectedChild.value
    val tab = app.workspaceTab.value
    // Keyed on child id and tab, so switching either one reloads. Recomposing the same child and
    // tab does not.
    LaunchedEffect(child.id, tab) { app.loadWorkspace(tab) }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("${child.name}的空间", "WORKSPACE", child.initial, onBack = { app.openParent() },
            subtitle = "${child.relationLabel} · ${if (child.presenceOnline) "在线" else "离线"}")
        SegmentRow(WorkspaceTab.entries.map { it.title }, tab.ordinal) { app.openChildTab(WorkspaceTab.entries[it]) }
        when (tab) {
            WorkspaceTab.TODAY -> WorkspaceTodayTab(app)
            WorkspaceTab.TASKS -> WorkspaceTasksTab(app)
            WorkspaceTab.FOOTPRINT -> WorkspaceFootprintTab(app)
            WorkspaceTab.CAREER -> WorkspaceCareerTab(app)
            WorkspaceTab.SETTINGS -> WorkspaceSettingsTab(app)
        }
        Spacer(Modifier.height(112.dp))
    }
}

@Composable
private fun AdminOnly() = YeCard(content = workspaceContent.adminOnlyContent)

@Composable
private fun WorkspaceTodayTab(app: AppViewModel) {
    val today = app.workspaceToday.value
    var adjust by rememberSaveable { mutableStateOf("") }
    SectionTitle("TODAY", "今日", "${today.rate}%")
    YeCard {
        Text("完成 ${today.completed}/${today.total} · 得分 ${today.points} · 用时 ${today.minutes} 分钟", color = yeInk)
        Text("本周在线 ${app.workspacePresence.value.weeklyActiveLabel} · 作息 ${app.workspacePresence.value.sleepPeriod.displayLabel}", color = yeMuted, fontSize = 12.sp)
    }
    SectionTitle("ACCOUNT", "积分与储蓄")
    // Non-managers still see the today summary, but the early return hides the savings card and
    // the point adjustment.
    if (!app.selectedChild.value.canManage) {
        AdminOnly()
        return
    }
    SavingsAccountCard(app, asParent = true)
    YeCard {
        FullWidthTextField(adjust, { adjust = it }, "调整积分", keyboardType = KeyboardType.Number)
        Row {
            // toIntOrNull gives null for blank, non-numeric or out-of-Int-range text.
            // adjustWorkspacePoints receives that null.
            SoftButton("增加积分", Modifier.weight(1f)) { app.adjustWorkspacePoints(true, adjust.toIntOrNull()) }
            Spacer(Modifier.width(8.dp))
            SoftButton("扣减积分", Modifier.weight(1f)) { app.adjustWorkspacePoints(false, adjust.toIntOrNull()) }
        }
    }
}

/**
 * Weekday 1 is Monday and 7 is Sunday. Out-of-range values are clamped, so 0 shows as Monday and 9
 * as Sunday. For example, [1, 3, 7] becomes "每周 周一、周三、周日".
 */
private fun cycleLabel(plan: TaskPlan): String = when (plan.cycle) {
    "weekly" -> "每周 " + plan.weekdays.joinToString("、") { "周" + "一二三四五六日"[(it - 1).coerceIn(0, 6)] }
    "monthly" -> "每月 " + plan.monthDays.joinToString("、") { "${it}日" }
    else -> "每天"
}

@Composable
private fun WorkspaceTasksTab(app: AppViewModel) {
    var deleting by remember { mutableStateOf<TaskPlan?>(null) }
    val tasks = app.workspaceTasks.value
    SectionTitle("PLANS", "任务计划", "待审核 ${tasks.pendingReviewCount}")
    // Plans stay listed for non-managers; only the add button and the edit/delete row are
    // withheld.
    if (!app.selectedChild.value.canManage) AdminOnly() else OliveButton("添加任务", Modifier.fillMaxWidth()) { app.openCatalog() }
    if (tasks.plans.isEmpty()) EmptyCard("还没有任务计划。")
    tasks.plans.forEach { plan ->
        YeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CareerIconBadge(plan.icon)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(plan.name, color = yeInk, fontWeight = FontWeight.Bold)
                    Text("${cycleLabel(plan)} · ${plan.startTime}–${plan.timeoutTime}", color = yeMuted, fontSize = 12.sp)
                    Text("按时 ${plan.onTimePoints} · 超时 ${plan.latePoints} · 未完成 ${plan.missedPoints} · 每日 ${plan.maxCompletions} 次", color = yeMuted, fontSize = 12.sp)
                }
            }
            if (app.selectedChild.value.canManage) {
                Row {
                    TextButton(onClick = { app.openTaskPlanEditor(plan) }) { Text("编辑", color = yeBrandDeep) }
                    TextButton(onClick = { deleting = plan }) { Text("删除", color = yeDanger) }
                }
            }
        }
    }
    // The plan to delete is held until confirmed, so a tap on 删除 never deletes directly.
    deleting?.let { plan ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = workspaceContent.deletePlanTitle,
            text = workspaceContent.deletePlanText,
            confirmButton = { TextButton(onClick = { app.deleteTaskPlan(plan.id); deleting = null }, content = workspaceContent.deletePlanLabel) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = workspaceContent.cancelDeletePlanLabel) }
        )
    }
}

@Composable
private fun WorkspaceFootprintTab(app: AppViewModel) {
    val footprint = app.workspaceFootprint.value
    SectionTitle("FOOTPRINT", "足迹", if (footprint.online.online) "在线" else "离线")
    YeCard {
        Text("累计在线 ${footprint.historicalOnlineMinutes} 分钟 · 日均 ${footprint.averageDailyMinutes} 分钟", color = yeInk)
        Text("访问 ${footprint.totalPageVisits} 次 · 今日 ${footprint.todaySessions} 次会话", color = yeMuted, fontSize = 12.sp)
        Text("本机使用 ${footprint.deviceUsage.totalMinutesLabel}", color = yeMuted, fontSize = 12.sp)
    }
    // Only the first eight applications are shown.
    footprint.deviceUsage.applications.take(8).forEach {
        Text("${it.displayName} · ${it.minutesLabel}", color = yeInk, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
    }
    footprint.pageDuration.forEach {
        Text("${it.page} · ${it.visitCount} 次 · ${it.totalMinutes} 分钟", color = yeMuted, fontSize = 12.sp)
    }
    YeCard(content = workspaceContent.footprintPrivacyNote)
}

@Composable
private fun WorkspaceCareerTab(app: AppViewModel) {
    val career = app.workspaceCareer.value
    var date by rememberSaveable { mutableStateOf("") }
    // Dates are sorted as strings in descending order. This gives newest first only when the keys
    // are fixed-width dates.
    val dates = career.dailyItemsByDate.keys.sortedDescending()
    SectionTitle("CAREER", "生涯", "完成 ${career.completedTotal}/${career.plannedTotal}")
    // Only four dates are offered. An unset or missing selection gives index -1, which is clamped
    // to 0 and highlights the first date, matching the fallback below.
    if (dates.isNotEmpty()) SegmentRow(dates.take(4), dates.indexOf(date).coerceAtLeast(0)) { date = dates[it] }
    val day = date.ifBlank { dates.firstOrNull().orEmpty() }
    // With no date-keyed entry, the overall items are shown. day may then be "", and that is what
    // openCareerTaskRecords receives.
    val items = career.dailyItemsByDate[day] ?: career.items
    if (items.isEmpty()) EmptyCard("还没有生涯记录。")
    items.forEach { item ->
        YeCard(Modifier.clickable { app.openCareerTaskRecords(item, day) }) {
            Text(item.name, color = yeInk, fontWeight = FontWeight.Bold)
            Text("完成 ${item.completedCount}/${item.recordCount} · 未完成 ${item.missedCount} · 得分 ${item.pointsTotal}", color = yeMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun WorkspaceSettingsTab(app: AppViewModel) {
    val settings = app.workspaceSettings.value
    val scope = rememberCoroutineScope()
    // Keyed on settings, so each newly loaded settings object reseeds every field and discards
    // unsaved edits.
    var start by remember(settings) { mutableStateOf(settings.sleepPeriod.startTime) }
    var end by remember(settings) { mutableStateOf(settings.sleepPeriod.endTime) }
    var startDate by remember(settings) { mutableStateOf(settings.effectiveStartDate) }
    var limitOn by remember(settings) { mutableStateOf(settings.deviceUsageRule.enabled) }
    var limit by remember(settings) { mutableStateOf(settings.deviceUsageRule.dailyLimitMinutes.toString()) }
    var points by remember(settings) { mutableStateOf(settings.deviceUsageRule.deductionPoints.toString()) }
    var excluded by remember(settings) { mutableStateOf(settings.deviceUsageRule.excludedApps.map { it.identifier }.toSet()) }
    var savings by remember(settings) { mutableStateOf(settings.financialSettings.savingsDailyRate.toString()) }
    var credit by remember(settings) { mutableStateOf(settings.financialSettings.creditLimitRatio.toString()) }
    var multiplier by remember(settings) { mutableStateOf(settings.financialSettings.loanInterestMultiplier.toString()) }
    var unbinding by remember { mutableStateOf(false) }
    // This runs before the canManage check, so wish options load even when the settings are
    // hidden.
    LaunchedEffect(app.selectedChild.value.id) { app.loadChildWishOptions() }
    SectionTitle("SETTINGS", "睡眠、规则与愿望")
    if (!app.selectedChild.value.canManage) {
        AdminOnly()
        return
    }
    YeCard {
        Text("睡眠时间", color = yeInk, fontWeight = FontWeight.Bold)
        Row {
            FullWidthTextField(start, { start = it }, "开始 HH:MM", Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FullWidthTextField(end, { end = it }, "结束 HH:MM", Modifier.weight(1f))
        }
        SoftButton("保存作息", Modifier.fillMaxWidth()) { app.saveWorkspaceSleepPeriod(start, end) }
    }
    YeCard {
        Text("任务生效日期", color = yeInk, fontWeight = FontWeight.Bold)
        FullWidthTextField(startDate, { startDate = it }, "YYYY-MM-DD")
        SoftButton("保存生效日期", Modifier.fillMaxWidth()) { app.saveWorkspaceEffectiveStartDate(startDate) }
    }
    YeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("其他 App 使用上限", color = yeInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Switch(checked = limitOn, onCheckedChange = { limitOn = it })
        }
        FullWidthTextField(limit, { limit = it }, "每日上限（分钟）", keyboardType = KeyboardType.Number)
        FullWidthTextField(points, { points = it }, "超出扣分", keyboardType = KeyboardType.Number)
        settings.deviceUsageRule.availableApps.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = item.identifier in excluded, onCheckedChange = { on -> excluded = if (on) excluded + item.identifier else excluded - item.identifier })
                Text("不计入：${item.displayName}", color = yeMuted, fontSize = 12.sp)
            }
        }
        SoftButton("保存使用规则", Modifier.fillMaxWidth()) {
            val apps = JSONArray()
            // Only identifiers still present in availableApps are saved. An exclusion for an app
            // no longer listed is dropped.
            settings.deviceUsageRule.availableApps.filter { it.identifier in excluded }.forEach {
                apps.put(JSONObject().put("identifier", it.identifier).put("display_name", it.displayName))
            }
            // Blank or non-numeric limit and points are passed as null.
            app.saveWorkspaceDeviceUsageRule(limitOn, limit.toIntOrNull(), points.toIntOrNull(), apps)
        }
    }
    YeCard {
        Text("成长金融", color = yeInk, fontWeight = FontWeight.Bold)
        FullWidthTextField(savings, { savings = it }, "储蓄日息（%）", keyboardType = KeyboardType.Decimal)
        FullWidthTextField(credit, { credit = it }, "信用额度比例（%）", keyboardType = KeyboardType.Decimal)
        FullWidthTextField(multiplier, { multiplier = it }, "贷款利率倍数（%）", keyboardType = KeyboardType.Decimal)
        SoftButton("保存金融设置", Modifier.fillMaxWidth()) { app.saveWorkspaceFinancialSettings(savings, credit, multiplier) }
    }
    SectionTitle("WISHES", "孩子的愿望")
    YeCard {
        if (app.childWishOptions.value.isEmpty()) Text("愿望库还是空的。", color = yeMuted, fontSize = 12.sp)
        app.childWishOptions.value.forEachIndexed { index, wish ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = wish.selected, onCheckedChange = { on ->
                    app.childWishOptions.value = app.childWishOptions.value.toMutableList().also { it[index] = wish.copy(selected = on) }
                })
                Text("${wish.title} · ${AccountSnapshot.number(wish.targetPoints)} 积分", color = yeInk, fontSize = 13.sp)
            }
        }
        Row {
            SoftButton("保存愿望", Modifier.weight(1f)) { app.saveChildWishOptions() }
            Spacer(Modifier.width(8.dp))
            SoftButton("愿望库", Modifier.weight(1f)) { app.openParentWishes() }
        }
        GhostButton("刷新愿望", Modifier.fillMaxWidth()) { scope.launch { app.loadChildWishOptions() } }
    }
    GhostButton("解除与孩子的绑定", Modifier.fillMaxWidth()) { unbinding = true }
    if (unbinding) {
        // The child is read while the dialog is shown, so confirming unbinds the child named in
        // the message.
        val child = app.selectedChild.value
        ConfirmDialog("解除绑定？", "解除后将不再看到${child.name}的任务与数据。", { unbinding = false }) {
            unbinding = false
            app.unbindChild(child)
        }
    }
}

@Composable
fun TaskCatalogScreen(app: AppViewModel) {
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("任务目录", "CATALOG", "录", onBack = { app.openChildTab(WorkspaceTab.TASKS) })
        if (app.taskTemplates.value.isEmpty()) EmptyCard("正在加载任务模板…")
        app.taskTemplates.value.forEach { template ->
            YeCard(Modifier.clickable { app.chooseTemplate(template) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CareerIconBadge(template.icon)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(template.name, color = yeInk, fontWeight = FontWeight.Bold)
                        Text("${template.category} · ${template.defaultStartTime}–${template.timeoutTime}", color = yeMuted, fontSize = 12.sp)
                        Text(template.description, color = yeMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

private val cycles = listOf("daily" to "每天", "weekly" to "每周", "monthly" to "每月")

@Composable
fun TaskPlanScreen(app: AppViewModel) {
    // Without a selected template the screen draws nothing.
    val template = app.selectedTemplate.value ?: return
    val editing = app.editingTaskPlan.value
    val scope = rememberCoroutineScope()
    // rememberSaveable takes these initial values only once: from the plan being edited, otherwise
    // from the template defaults.
    var startTime by rememberSaveable { mutableStateOf(editing?.startTime ?: template.defaultStartTime) }
    var timeout by rememberSaveable { mutableStateOf(editing?.timeoutTime ?: template.timeoutTime) }
    // An unknown or missing cycle falls back to index 0, daily.
    var cycle by rememberSaveable { mutableStateOf(cycles.indexOfFirst { it.first == (editing?.cycle ?: "daily") }.coerceAtLeast(0)) }
    // Prefilled from monthDays for a monthly plan, otherwise from weekdays. A new plan starts
    // empty.
    var days by rememberSaveable { mutableStateOf((if (editing?.cycle == "monthly") editing.monthDays else editing?.weekdays).orEmpty().joinToString(",")) }
    var onTime by rememberSaveable { mutableStateOf((editing?.onTimePoints ?: template.onTimePoints).toString()) }
    var late by rememberSaveable { mutableStateOf((editing?.latePoints ?: template.latePoints).toString()) }
    var missed by rememberSaveable { mutableStateOf((editing?.missedPoints ?: template.missedPoints).toString()) }
    var maxCompletions by rememberSaveable { mutableStateOf((editing?.maxCompletions ?: template.maxCompletions).toString()) }
    // These use plain remember, so the JSON text and piano fields, including the password, are
    // lost when the screen is recreated.
    val config = remember { mutableStateOf(editing?.config?.toString() ?: "{}") }
    var passingScore by rememberSaveable { mutableStateOf(editing?.config?.optString("passing_score", "80") ?: "80") }
    val pianoTesting = remember { mutableStateOf(false) }
    val pianoUser = remember { mutableStateOf(editing?.pianoAccount?.optString("username").orEmpty()) }
    val pianoPassword = remember { mutableStateOf("") }
    val pianoRegion = remember { mutableStateOf(editing?.pianoAccount?.optString("server_region", "us") ?: "us") }
    val pianoToken = remember { mutableStateOf("") }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        // Back returns to the catalog for a new plan, and to the tasks tab when editing.
        PageHeader(template.name, if (editing == null) "NEW PLAN" else "EDIT PLAN", template.icon, onBack = {
            if (editing == null) app.route.value = AppRoute.TASK_CATALOG else app.openChildTab(WorkspaceTab.TASKS)
        })
        YeCard {
            Row {
                FullWidthTextField(startTime, { startTime = it }, "开始 HH:MM", Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                FullWidthTextField(timeout, { timeout = it }, "截止 HH:MM", Modifier.weight(1f))
            }
            SegmentRow(cycles.map { it.second }, cycle) { cycle = it }
            // The days text is kept when switching cycle. Switching to daily hides it, and it is
            // not sent.
            if (cycle > 0) FullWidthTextField(days, { days = it }, if (cycle == 1) "星期（1-7，逗号分隔）" else "日期（1-31，逗号分隔）")
            Row {
                FullWidthTextField(onTime, { onTime = it }, "按时", Modifier.weight(1f), KeyboardType.Number)
                Spacer(Modifier.width(6.dp))
                FullWidthTextField(late, { late = it }, "超时", Modifier.weight(1f), KeyboardType.Number)
                Spacer(Modifier.width(6.dp))
                FullWidthTextField(missed, { missed = it }, "未完成", Modifier.weight(1f))
            }
            if (template.builtinKind == "builtin_element_match") {
                ElementMatchPlanSettings(passingScore, { passingScore = it }, maxCompletions, { maxCompletions = it }, 1, 5)
            } else {
                FullWidthTextField(maxCompletions, { maxCompletions = it }, "每日最多完成次数", keyboardType = KeyboardType.Number)
            }
            // The raw JSON editor appears only for templates that have a config and are neither
            // built-in kind handled above.
            if (template.builtinKind !in setOf("builtin_element_match", "builtin_piano_practice") && template.config.isNotEmpty()) {
                FullWidthTextField(config.value, { config.value = it }, "任务参数（JSON）")
            }
        }
        if (template.builtinKind == "builtin_piano_practice") {
            YeCard {
                Text("钢琴账号", color = yeInk, fontWeight = FontWeight.Bold)
                FullWidthTextField(pianoUser.value, { pianoUser.value = it }, "用户名")
                FullWidthTextField(pianoPassword.value, { pianoPassword.value = it }, "密码", keyboardType = KeyboardType.Password)
                SegmentRow(listOf("us", "cn"), if (pianoRegion.value == "cn") 1 else 0) { pianoRegion.value = if (it == 1) "cn" else "us" }
                SoftButton(if (pianoTesting.value) "正在测试…" else if (pianoToken.value.isNotBlank()) "连接成功" else "测试连接", Modifier.fillMaxWidth()) {
                    scope.launch { runPianoConnectionTest(app, pianoTesting, pianoUser, pianoPassword, pianoRegion, pianoToken) }
                }
            }
        }
        OliveButton("保存计划", Modifier.fillMaxWidth()) {
            // Splits on ASCII comma, full-width comma and space, and drops anything non-numeric.
            // "1，3, x,5" gives [1, 3, 5]. Ranges are not checked.
            val dayList = days.split(',', '，', ' ').mapNotNull { it.trim().toIntOrNull() }
            val schedule = JSONObject()
            // A daily cycle sends an empty schedule.
            if (cycle == 1) schedule.put("weekdays", JSONArray(dayList))
            if (cycle == 2) schedule.put("month_days", JSONArray(dayList))
            // Text that is not a valid JSON object is replaced by an empty object, without
            // warning.
            val planConfig = runCatching { JSONObject(config.value) }.getOrDefault(JSONObject())
            // A blank or non-numeric passing score is saved as 80.
            if (template.builtinKind == "builtin_element_match") planConfig.put("passing_score", passingScore.toIntOrNull() ?: 80)
            // Only the username is trimmed. The token stays blank unless the connection test
            // filled it.
            val pianoAccount = if (template.builtinKind == "builtin_piano_practice") JSONObject()
                .put("username", pianoUser.value.trim()).put("password", pianoPassword.value)
                .put("server_region", pianoRegion.value).put("connection_test_token", pianoToken.value) else null
            // cycles[cycle].first sends "daily", "weekly" or "monthly". Blank or non-numeric point
            // and count fields arrive as null.
            app.createPlan(startTime, timeout, cycles[cycle].first, planConfig, pianoAccount, schedule,
                maxCompletions.toIntOrNull(), onTime.toIntOrNull(), late.toIntOrNull(), missed.toIntOrNull())
        }
        Spacer(Modifier.height(40.dp))
    }
}
