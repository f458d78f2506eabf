package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Parent home, the child workspace, child navigation, the sleep gate, presence heartbeats and the
// guidance messages.

/** Guidance runs ahead of the page loads in the same coroutine, so its errors stay silent. */
suspend fun AppViewModel.loadGuidance(audience: GuidanceAudience) {
    val data = try {
        api.guidance(audience)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return
    }
    val messages = data.array("items").objects().map {
        GuidanceMessage(it.int("id"), it.string("content"), it.string("page"), it.string("title"))
    }.filter { it.id > 0 && it.content.isNotBlank() }
    if (audience == GuidanceAudience.PARENT) parentGuidanceMessages.value = messages
    else childGuidanceMessages.value = messages
    guidanceRevision.value += 1
}

suspend fun AppViewModel.loadParentHome() {
    val data = guarded { api.parentHome() } ?: return
    if (data.has("member")) applyMember(data.obj("member"))
    if (data.has("child_binding_quota")) childBindingQuota.value = data.obj("child_binding_quota").asChildBindingQuota()
    val loaded = data.array("children").objects().map { it.asChild() }
    children.value = loaded
    // The selected child follows the reloaded list, so its figures stay current.
    loaded.firstOrNull { it.id == selectedChild.value.id }?.let { selectedChild.value = it }
    // The unread count behind the home page's and the bottom bar's message badges.
    loadParentMessages(markRead = false)
}

fun AppViewModel.loadWorkspace(tab: WorkspaceTab) {
    val child = selectedChild.value
    if (child.id <= 0) return
    viewModelScope.launch {
        val data = guarded { api.workspace(child.id, tab.apiValue) } ?: return@launch
        // A later switch to another child makes this answer stale.
        if (selectedChild.value.id != child.id) return@launch
        when (tab) {
            WorkspaceTab.TODAY -> {
                workspaceToday.value = data.obj("today").asToday()
                workspaceAccounts.value = data.obj("accounts").asAccounts()
                workspaceFinance.value = data.obj("finance").asFinance()
                workspacePresence.value = data.obj("presence").asPresence(child.sleepPeriod)
            }
            WorkspaceTab.TASKS -> workspaceTasks.value = parseWorkspaceTasks(data)
            WorkspaceTab.FOOTPRINT -> workspaceFootprint.value = data.asFootprint()
            WorkspaceTab.CAREER -> workspaceCareer.value = parseCareer(data)
            WorkspaceTab.SETTINGS -> workspaceSettings.value = WorkspaceSettings(
                effectiveStartDate = data.string("effective_start_date"),
                sleepPeriod = data.obj("sleep_period").asSleepPeriod(child.timezone),
                deviceUsageRule = data.obj("device_usage_rule").asDeviceUsageLimitRule(),
                financialSettings = data.obj("financial_settings").asFinanceSettings()
            )
        }
    }
}

fun AppViewModel.openChildTab(tab: WorkspaceTab) {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.CHILD_WORKSPACE
    workspaceTab.value = tab
    loadWorkspace(tab)
}

fun AppViewModel.openChildTabFromBottom(page: AppRoute) {
    role.value = UserRole.CHILD
    rememberRole(UserRole.CHILD)
    route.value = page
    when (page) {
        AppRoute.CHILD_DATA -> loadChildData()
        AppRoute.CHILD_WISH -> loadWishes()
        else -> loadChildTasks(TaskFilter.TODAY)
    }
    refreshSleepGateOnRouteChange()
    syncChildPresenceRoute()
}

/** Pull to refresh: returns when the page's reload has ended. */
suspend fun AppViewModel.refreshChildPage(page: AppRoute) {
    when (page) {
        AppRoute.CHILD_TASKS -> loadChildTasks(taskFilter.value)?.join()
        AppRoute.CHILD_DATA -> loadChildData().join()
        AppRoute.CHILD_WISH -> loadWishes().join()
        AppRoute.CHILD_PROFILE -> loadChildProfile(false)
        else -> Unit
    }
}

fun AppViewModel.openCareerTaskRecords(item: CareerItem, date: String) {
    val child = selectedChild.value
    selectedCareerTask.value = item
    selectedCareerTaskDate.value = date
    route.value = AppRoute.PARENT_CAREER_TASK_RECORDS
    viewModelScope.launch {
        careerTaskRecordsLoading.value = true
        try {
            // A failed load keeps the last answer; the screen offers a retry when there is none.
            guarded { api.parentCareerTaskRecords(child.id, item.templateId, date) }?.let {
                careerTaskRecords.value = it
            }
        } finally {
            careerTaskRecordsLoading.value = false
        }
    }
}

fun AppViewModel.closeCareerTaskRecords() {
    route.value = AppRoute.CHILD_WORKSPACE
    workspaceTab.value = WorkspaceTab.CAREER
}

/** The gate shows only to a child inside the sleep period, in the period's own timezone. */
fun AppViewModel.refreshSleepGateOnRouteChange() {
    val period = selectedChild.value.sleepPeriod
    val start = sleepMinutesOrNull(period.startTime)
    val end = sleepMinutesOrNull(period.endTime)
    if (role.value != UserRole.CHILD || !period.enabled || start == null || end == null) {
        sleepGate.value = null
        return
    }
    val now = Calendar.getInstance(TimeZone.getTimeZone(period.timezone))
    val second = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
    if (!TaskPresentation.sleepWindowContains(second, start * 60, end * 60)) {
        sleepGate.value = null
        return
    }
    val remaining = (end * 60 - second).let { if (it <= 0) it + 24 * 3600 else it }
    sleepGate.value = ChildSleepSnapshot(period, remaining, period.endTime)
}

/** The page key a child is on, as the presence and usage syncs name it; null off the child pages. */
fun AppViewModel.trackedChildPage(): String? = when (route.value) {
    AppRoute.CHILD_TASKS -> "child/tasks"
    AppRoute.CHILD_DATA -> "child/data"
    AppRoute.CHILD_WISH -> "child/wish"
    AppRoute.CHILD_PROFILE -> "child/profile"
    AppRoute.CHILD_SETUP -> "child/setup"
    AppRoute.TASK_EXECUTION -> selectedTask.value?.let { "child/task/${it.id}" } ?: "child/tasks"
    else -> null
}

/** Reports the child's current page: an enter on a new page, then a heartbeat every minute. */
fun AppViewModel.syncChildPresenceRoute() {
    if (role.value != UserRole.CHILD || !api.hasSession) return
    val page = trackedChildPage() ?: return
    if (page == presenceCurrentPage && presenceJob?.isActive == true) return
    val previous = presenceCurrentPage
    if (presenceSessionKey.isBlank()) presenceSessionKey = UUID.randomUUID().toString()
    presenceCurrentPage = page
    val generation = ++presenceGeneration
    presenceJob?.cancel()
    presenceJob = viewModelScope.launch {
        var event = "enter"
        while (generation == presenceGeneration) {
            runCatching { api.trackPresence(presenceBody(event, page, previous, null)) }
            event = "heartbeat"
            delay(60_000)
        }
    }
}

fun AppViewModel.stopPresence(reason: String) {
    val page = presenceCurrentPage
    val sessionKey = presenceSessionKey
    presenceJob?.cancel()
    presenceJob = null
    presenceGeneration += 1
    presenceCurrentPage = ""
    presenceSessionKey = ""
    if (page.isBlank() || sessionKey.isBlank() || !api.hasSession) return
    val body = presenceBody("leave", page, "", reason).put("session_key", sessionKey)
    viewModelScope.launch { runCatching { api.trackPresence(body) } }
}

private fun AppViewModel.presenceBody(event: String, page: String, previous: String, endReason: String?) = JSONObject()
    .put("session_key", presenceSessionKey)
    .put("event", event)
    .put("page", page)
    .put("previous_page", previous)
    .put("end_reason", endReason ?: JSONObject.NULL)
    .put("platform", "android")
    .put("app_version", BuildConfig.VERSION_NAME)

/** Back in the app: AI quota, and for a parent the VIP status, quietly brought up to date. */
suspend fun AppViewModel.refreshEntitlements() {
    runCatching { api.aiQuota() }.getOrNull()?.let { aiQuota.value = it.asAiQuota() }
    if (role.value == UserRole.PARENT) {
        runCatching { api.vipStatus() }.getOrNull()?.let { vipStatus.value = it.asVipStatus() }
    }
}

fun AppViewModel.bindChild(name: String, code: String) {
    if (name.isBlank() || code.isBlank()) {
        showNotice("请输入孩子姓名和绑定码")
        return
    }
    viewModelScope.launch {
        guarded { BindChildData(this@bindChild, name, code).load() } ?: return@launch
        showNotice("孩子已绑定")
        openParent()
    }
}

fun AppViewModel.unbindChild(child: ChildProfile) {
    viewModelScope.launch {
        guarded { UnbindChildData(this@unbindChild, child).load() } ?: return@launch
        if (selectedChild.value.id == child.id) selectedChild.value = ChildProfile()
        showNotice("已解除绑定")
        openParent()
    }
}

fun AppViewModel.moveChild(reordered: List<ChildProfile>) {
    val previous = children.value
    children.value = reordered
    viewModelScope.launch {
        // A failed reorder puts the old order back.
        if (guarded { MoveChildData(this@moveChild, reordered).load() } == null) children.value = previous
    }
}

fun AppViewModel.updateParentProfile(name: String, zone: String) {
    if (name.isBlank()) {
        showNotice("请输入家长姓名")
        return
    }
    viewModelScope.launch {
        val data = guarded { UpdateParentProfileData(this@updateParentProfile, name, zone).load() } ?: return@launch
        if (data.has("member")) applyMember(data.obj("member")) else {
            userName.value = name
            timezone.value = zone
        }
        showNotice("资料已保存")
    }
}

fun AppViewModel.adjustWorkspacePoints(increase: Boolean, value: Int?) {
    if (value == null || value <= 0) {
        showNotice("请输入正整数积分")
        return
    }
    val child = selectedChild.value
    viewModelScope.launch {
        guarded { AdjustWorkspacePointsData(this@adjustWorkspacePoints, child, increase, value).load() } ?: return@launch
        showNotice(if (increase) "积分已增加" else "积分已扣减")
        loadWorkspace(WorkspaceTab.TODAY)
        loadParentSavingsDetails()
    }
}

fun AppViewModel.saveWorkspaceSleepPeriod(start: String, end: String) {
    if (sleepMinutesOrNull(start) == null || sleepMinutesOrNull(end) == null || start.trim() == end.trim()) {
        showNotice("请输入有效的开始和结束时间")
        return
    }
    saveWorkspaceSetting("作息已保存") { SaveWorkspaceSleepPeriodData(this, it, start, end).load() }
}

fun AppViewModel.saveWorkspaceDeviceUsageRule(enabled: Boolean, limit: Int?, points: Int?, apps: JSONArray) =
    saveWorkspaceSetting("使用规则已保存") { SaveWorkspaceDeviceUsageRuleData(this, it, enabled, limit, points, apps).load() }

fun AppViewModel.saveWorkspaceEffectiveStartDate(date: String) =
    saveWorkspaceSetting("生效日期已保存") { SaveWorkspaceEffectiveStartDateData(this, it, date).load() }

fun AppViewModel.saveWorkspaceFinancialSettings(savings: String, credit: String, multiplier: String) =
    saveWorkspaceSetting("金融设置已保存") { SaveWorkspaceFinancialSettingsData(this, it, savings, credit, multiplier).load() }

private fun AppViewModel.saveWorkspaceSetting(notice: String, save: suspend (ChildProfile) -> JSONObject) {
    val child = selectedChild.value
    if (!child.canManage) {
        showNotice("观察者只能查看，不能修改设置")
        return
    }
    viewModelScope.launch {
        guarded { save(child) } ?: return@launch
        showNotice(notice)
        loadWorkspace(WorkspaceTab.SETTINGS)
    }
}

fun AppViewModel.requestLoan(amount: String, installmentCount: Int) {
    if (!Regex("^[1-9][0-9]{0,8}$").matches(amount) || installmentCount <= 0) {
        showNotice("请输入整数贷款金额")
        return
    }
    viewModelScope.launch {
        val data = guarded { RequestLoanData(this@requestLoan, amount, installmentCount).load() } ?: return@launch
        if (data.has("accounts")) childAccounts.value = data.obj("accounts").asAccounts()
        if (data.has("finance")) childFinance.value = data.obj("finance").asFinance()
        showNotice("贷款已到账")
    }
}
