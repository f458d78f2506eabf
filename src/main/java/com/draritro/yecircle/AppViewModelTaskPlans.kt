/*
 * These extension functions on AppViewModel run the task-plan and child-task flows. Parent actions
 * are gated on canManage, and the route moves between the catalog, the plan editor and the
 * workspace. Coroutines launched in viewModelScope call guarded backend helpers and write the
 * results into the view model's state holders. Child profile, settings and financial loads feed
 * selectedChild and the account state, mostly through applyChild, which also stores the child id
 * and timezone in prefs. Task lists and task openings carry generation counters, so a response
 * that arrives after a newer request is dropped. Whenever a guarded call yields null, the rest of
 * that flow stops.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Replaces taskTemplates with the "items" array mapped through asTemplate; if the request fails,
 * the previous list stays.
 */
internal fun AppViewModel.loadTemplates() {
    viewModelScope.launch {
        val json = guarded { loadTemplatesData() } ?: return@launch
        taskTemplates.value = json.array("items").objects().map { it.asTemplate() }
    }
}

internal fun AppViewModel.openCatalog() {
    if (!selectedChild.value.canManage) {
        showNotice("观察者只能查看任务完成结果，不能布置任务")
        return
    }
    // Clearing editingTaskPlan makes the catalog path create a new plan, because createPlan
    // decides between create and update from this value.
    editingTaskPlan.value = null
    route.value = AppRoute.TASK_CATALOG
    loadTemplates()
}

internal fun AppViewModel.chooseTemplate(template: TaskTemplate) {
    // With no plan being edited, createPlan will send template_id and create a new plan.
    editingTaskPlan.value = null
    selectedTemplate.value = template
    route.value = AppRoute.TASK_PLAN
}

internal fun AppViewModel.openTaskPlanEditor(plan: TaskPlan) {
    if (!selectedChild.value.canManage) {
        showNotice("观察者只能查看任务完成结果，不能编辑任务")
        return
    }
    // The template is matched by builtinKind across the catalog and the workspace templates, and
    // the first match wins, so a kind present in both resolves to the taskTemplates entry. If
    // neither list is loaded, editing is refused.
    val template = (taskTemplates.value + workspaceTasks.value.templates).firstOrNull {
        it.builtinKind == plan.builtinKind
    }
    if (template == null) {
        showNotice("任务模板尚未加载，请刷新后重试")
        return
    }
    editingTaskPlan.value = plan
    selectedTemplate.value = template
    route.value = AppRoute.TASK_PLAN
}

internal fun AppViewModel.createPlan(
    startTime: String,
    timeout: String,
    cycle: String,
    config: JSONObject = JSONObject(),
    pianoAccount: JSONObject? = null,
    schedule: JSONObject = JSONObject(),
    maxCompletions: Int? = null,
    onTimePoints: Int? = null,
    latePoints: Int? = null,
    missedPoints: Int? = null,
) {
    val child = selectedChild.value
    val template = selectedTemplate.value
    // A child id of 0 means no child space has been loaded yet, so nothing is sent.
    if (child.id == 0 || template == null) {
        showNotice("任务模板或孩子空间尚未加载")
        return
    }
    viewModelScope.launch {
        val editingPlan = editingTaskPlan.value
        val body = JSONObject()
            .put("cycle", cycle)
            .put("start_time", startTime)
            .put("timeout_time", timeout)
        // Only a new plan carries template_id; an updated plan keeps the template it already has.
        if (editingPlan == null) {
            body.put("template_id", template.id)
        }
        // Each points value falls back to the template when its argument is null. max_completions
        // tries the edited plan before the template: for example, with an argument of null, a plan
        // value of 3 and a template value of 1, the body gets 3.
        body.put("on_time_points", onTimePoints ?: template.onTimePoints)
            .put("late_points", latePoints ?: template.latePoints)
            .put("missed_points", missedPoints ?: template.missedPoints)
            .put("max_completions", maxCompletions ?: editingPlan?.maxCompletions ?: template.maxCompletions)
        // Empty schedule and config objects are left out of the body rather than sent as {}.
        if (schedule.length() > 0) body.put("schedule", schedule)
        if (config.length() > 0) body.put("config", config)
        pianoAccount?.let {
            // 编辑计划时，只有带连接测试令牌的账号才发送凭据。
            if (editingPlan == null || it.optString("connection_test_token").isNotBlank()) {
                body.put("piano_account", it)
            }
        }
        // After success the edit state is cleared, and the workspace tasks tab is reloaded so the
        // plan list shows the change.
        guarded { createPlan(editingPlan, child, body) } ?: return@launch
        editingTaskPlan.value = null
        showNotice(if (editingPlan == null) "任务计划已创建" else "任务计划已更新，已分配任务同步修改")
        route.value = AppRoute.CHILD_WORKSPACE
        workspaceTab.value = WorkspaceTab.TASKS
        loadWorkspace(WorkspaceTab.TASKS)
    }
}

internal fun AppViewModel.deleteTaskPlan(planId: Int) {
    val child = selectedChild.value
    if (!child.canManage) {
        showNotice("观察者只能查看完成结果，不能删除任务")
        return
    }
    // Both ids must be positive before any delete request is sent.
    if (child.id <= 0 || planId <= 0) {
        showNotice("任务计划信息无效")
        return
    }
    viewModelScope.launch {
        guarded { deleteTaskPlan(child, planId) } ?: return@launch
        // 删除成功后直接在本地移除该计划。
        val current = workspaceTasks.value
        // The list is filtered by id instead of reloaded; copy keeps every other field of
        // workspaceTasks.
        workspaceTasks.value = current.copy(plans = current.plans.filterNot { it.id == planId })
        showNotice("任务已删除，已分配记录已锁定")
    }
}

internal fun AppViewModel.completeChildSetup(name: String) {
    // A blank or whitespace-only name is rejected before any request.
    if (name.trim().isBlank()) {
        showNotice("请输入孩子姓名")
        return
    }
    viewModelScope.launch {
        val json = guarded { completeChildSetupData(name) } ?: return@launch
        applyChild(json)
        refreshChildSleepPeriodIfMissing()
        // The role is both set in state and persisted with rememberRole, and the child task list
        // then loads with the TODAY filter.
        role.value = UserRole.CHILD
        rememberRole(UserRole.CHILD)
        route.value = AppRoute.CHILD_TASKS
        loadChildTasks(TaskFilter.TODAY)
        showNotice("孩子空间已准备好")
    }
}

internal suspend fun AppViewModel.loadChildProfile(navigateToDefault: Boolean = true) {
    // A false result from the usage sync stops the profile load before any request.
    if (!synchronizeChildUsageOnPageChange()) return
    val json = guarded { api.childProfile() } ?: return
    applyChild(json)
    refreshChildSleepPeriodIfMissing()
    if (navigateToDefault) {
        // Setup is required when either flag is true or the child object is empty; for example,
        // {"child":{}} leads to CHILD_SETUP even with both flags absent.
        val needsSetup = json.bool("setup_required") ||
            json.bool("child_setup_required") ||
            json.obj("child").length() == 0
        if (needsSetup) {
            route.value = AppRoute.CHILD_SETUP
        } else {
            route.value = AppRoute.CHILD_TASKS
            loadChildTasks(TaskFilter.TODAY)
        }
    }
    // This runs whether or not navigation happened.
    refreshSleepGateOnRouteChange()
}

internal fun AppViewModel.applyChild(data: JSONObject) {
    val child = data.obj("child")
    // An empty child object clears only the name and binding code, and returns without touching
    // selectedChild, prefs, accounts or finance.
    if (child.length() == 0) {
        childName.value = ""
        childBindingCode.value = ""
        return
    }
    // Missing keys fall back to the current values, so a partial child object does not blank them.
    childName.value = child.string("nickname", childName.value)
    childBindingCode.value = child.string("binding_code", childBindingCode.value)
    timezone.value = child.string("timezone", timezone.value)
    // 响应缺少作息字段时，保留同一孩子已有的有效作息。
    val hasSleepPeriod = child.obj("sleep_period").hasSleepPeriodFields()
    val loadedChild = child.asChild()
    val currentChild = selectedChild.value
    // For example, if the current child has id 5 and an enabled sleep period, a response for id 5
    // without sleep fields keeps the current period, while a response for id 6 uses the loaded
    // child as is.
    selectedChild.value = if (
        !hasSleepPeriod &&
        currentChild.sleepPeriod.enabled &&
        currentChild.id == loadedChild.id
    ) {
        loadedChild.copy(sleepPeriod = currentChild.sleepPeriod)
    } else {
        loadedChild
    }
    // apply() commits asynchronously; the id and timezone are stored under the usage_ keys.
    prefs.edit()
        .putInt("usage_child_id", selectedChild.value.id)
        .putString("usage_child_timezone", selectedChild.value.timezone)
        .apply()
    currentDayPendingSmartJumpRopeBatches()
    // Accounts and finance come from the top level of data, not from the child object.
    childAccounts.value = data.obj("accounts").asAccounts()
    childFinance.value = data.obj("finance").asFinance()
    if (role.value == UserRole.CHILD) startScreenTimeSyncServiceIfPossible()
    refreshSleepGateOnRouteChange()
}

// 单独拉取孩子设置，补齐作息与时区。
internal suspend fun AppViewModel.refreshChildSleepPeriodIfMissing() {
    val child = selectedChild.value
    // With no selected child, the function returns without a request.
    if (child.id <= 0) return
    val settings = guarded { api.childSettings() } ?: return
    // The timezone falls back to the child's current one when it is absent or blank.
    val responseTimezone = settings.string("timezone", child.timezone).ifBlank { child.timezone }
    val nestedSleep = settings.obj("sleep_period")
    val itemSleep = settings.obj("items").toStringMap()
    // The nested sleep_period object takes precedence over the flat items map. If neither has
    // sleep fields, the function returns and nothing changes.
    val sleepPeriod = when {
        nestedSleep.hasSleepPeriodFields() -> nestedSleep.asSleepPeriod(responseTimezone)
        itemSleep.hasSleepPeriodFields() -> itemSleep.asSleepPeriod(responseTimezone)
        else -> return
    }
    // The child's timezone is taken from the sleep period just built, so both stay in step.
    selectedChild.value = child.copy(timezone = sleepPeriod.timezone, sleepPeriod = sleepPeriod)
    timezone.value = sleepPeriod.timezone
    // childSettings receives the whole items map, even when the nested object supplied the period.
    childSettings.value = itemSleep
    refreshSleepGateOnRouteChange()
}

internal suspend fun AppViewModel.loadParentSavingsDetails() {
    val childId = selectedChild.value.id
    if (childId <= 0) return
    val json = guarded { api.parentFinancial(childId) } ?: return
    workspaceAccounts.value = json.obj("accounts").asAccounts()
    workspaceFinance.value = json.obj("finance").asFinance()
    workspaceSavingsTransfers.value = json.asSavingsTransfers()
    workspaceAccountPointChanges.value = json.asPointChanges()
    // The loaded accounts are also copied into selectedChild, so screens that read the child see
    // the same accounts.
    selectedChild.value = selectedChild.value.copy(accounts = workspaceAccounts.value)
}

internal suspend fun AppViewModel.loadChildSavingsDetails() {
    // This is the child-side counterpart: there is no id check, and results go to the child*
    // holders.
    val json = guarded { api.childFinancial() } ?: return
    childAccounts.value = json.obj("accounts").asAccounts()
    childFinance.value = json.obj("finance").asFinance()
    childSavingsTransfers.value = json.asSavingsTransfers()
    childAccountPointChanges.value = json.asPointChanges()
}

internal fun AppViewModel.loadChildTasks(filter: TaskFilter, historyDate: String? = null): Job? {
    taskFilter.value = filter
    // Each call bumps the counter, and the captured value is compared when the response arrives.
    // The function returns the launched Job, or null when the history filter has no date.
    val requestGeneration = ++childTaskRequestGeneration
    // The history date is the trimmed argument, or else taskHistoryDate, but only if that date was
    // applied before. For example, an argument of "  " with nothing applied gives null.
    val requestedHistoryDate = if (filter == TaskFilter.HISTORY) {
        historyDate?.trim()?.takeIf { it.isNotBlank() }
            ?: taskHistoryDate.value.takeIf { taskHistoryApplied.value }
    } else {
        null
    }
    if (filter == TaskFilter.HISTORY) {
        // The list is cleared at once, so old rows do not show while the history request is
        // pending.
        childTasks.value = emptyList()
        taskHistoryApplied.value = false
        // 历史筛选必须有确认过的日期才发请求。
        if (requestedHistoryDate == null) return null
    } else {
        taskHistoryApplied.value = false
    }
    return viewModelScope.launch {
        if (!synchronizeChildUsageOnPageChange()) return@launch
        val json = guarded { loadChildTasksData(filter, requestedHistoryDate) } ?: return@launch
        // 孩子可能连续切换筛选，较旧请求的响应不能覆盖新的清单。
        if (requestGeneration != childTaskRequestGeneration) return@launch
        // applyChild also runs on the task response, which refreshes the child and account state
        // on every list load.
        applyChild(json)
        val loadedTasks = json.array("items").objects().map { it.asTask() }
        // 历史筛选只保留所选日期的任务。
        childTasks.value = if (filter == TaskFilter.HISTORY && requestedHistoryDate != null) {
            loadedTasks.filter { it.date == requestedHistoryDate }
        } else {
            loadedTasks
        }
        childTaskSummary.value = json.obj("summary").asToday()
        // The date is marked applied only after success, so a later call without a date can reuse
        // taskHistoryDate.
        if (filter == TaskFilter.HISTORY) taskHistoryApplied.value = true
    }
}

internal fun AppViewModel.loadTaskHistoryForDate(selectedDateMillis: Long) {
    setTaskHistoryDate(selectedDateMillis)
    val date = taskHistoryDateLabel()
    // 所选日期不能晚于孩子时区的今天。
    if (date > childLocalDate()) {
        childTasks.value = emptyList()
        taskHistoryApplied.value = false
        showNotice("历史日期不能晚于今天")
        return
    }
    loadChildTasks(TaskFilter.HISTORY, historyDate = date)
}

internal fun AppViewModel.openTask(task: ChildTask) {
    // The open counter is bumped, and the old detail is cleared before any I/O, so stale detail
    // never shows for the new task.
    val openGeneration = ++taskOpenGeneration
    selectedTask.value = task
    taskDetail.value = null
    viewModelScope.launch {
        // The pending image is read on the IO dispatcher, and the selection is checked again after
        // this suspension.
        val pending = withContext(Dispatchers.IO) { openTaskPending(task) }
        if (selectedTask.value?.id != task.id || openGeneration != taskOpenGeneration) return@launch
        pendingTaskImage.value = pending
        // An offline smart jump rope task skips the server fetch and goes straight to execution.
        // It is marked started unless it is already completed or passed.
        if (task.builtinKind == "builtin_smart_jump_rope" && !networkOnline.value) {
            if (task.status != "completed" && task.status != "passed") markSmartJumpRopeStartedOffline(task)
            route.value = AppRoute.TASK_EXECUTION
            return@launch
        }
        if (!synchronizeChildUsageOnPageChange("child/task/${task.id}")) return@launch
        val json = guarded { openTaskData(task) } ?: return@launch
        // 异步期间若孩子返回首页并进入另一题，不能让此响应覆盖新任务。
        if (selectedTask.value?.id != task.id || openGeneration != taskOpenGeneration) return@launch
        // The repair blocks below may replace both values, and later steps read whichever response
        // came last.
        var currentJson = json
        var currentPayload = taskPayload(task.builtinKind, currentJson)
        if (task.builtinKind == "builtin_poetry_study" && task.status != "completed") {
            // 未完成的任务缺少有效会话或已失败时，在打开时修复。
            val session = currentPayload.obj("session")
            val state = currentPayload.obj("state")
            if (
                session.length() == 0 ||
                session.int("id") == 0 ||
                session.string("status") == "failed" ||
                state.string("phase") == "failed"
            ) {
                currentJson = guarded { openTaskPoetryRepair(task) } ?: return@launch
                currentPayload = taskPayload(task.builtinKind, currentJson)
            }
        }
        if (task.builtinKind == "builtin_math_quiz" && task.status != "completed") {
            // 未完成的任务缺少有效会话或已失败时，在打开时修复。
            val session = currentPayload.obj("session")
            val state = currentPayload.obj("state")
            if (
                session.length() == 0 ||
                session.int("id") == 0 ||
                session.string("status") == "failed" ||
                state.string("phase") == "failed"
            ) {
                currentJson = guarded { openTaskMathQuizRepair(task) } ?: return@launch
                currentPayload = taskPayload(task.builtinKind, currentJson)
            }
        }
        if (task.builtinKind == "builtin_math_word_problem" && task.status != "completed") {
            // 会话缺失、中止、作废，或失败且未完成时，重新修复会话。
            val session = currentPayload.obj("session")
            val state = currentPayload.obj("state")
            // Unlike the other kinds, a failed session whose state is complete is kept; for
            // example, status "failed" with complete true triggers no repair.
            if (
                session.length() == 0 ||
                session.int("id") == 0 ||
                session.string("status") in setOf("aborted", "invalidated") ||
                (session.string("status") == "failed" && !state.bool("complete")) ||
                state.string("phase") == "invalidated"
            ) {
                currentJson = guarded { openTaskMathWordRepair(task) } ?: return@launch
                currentPayload = taskPayload(task.builtinKind, currentJson)
            }
        }
        // Piano practice checks only the session; the state phase is not consulted.
        if (task.builtinKind == "builtin_piano_practice" && task.status != "completed") {
            // 会话缺失或已失败时，在打开时修复。
            val session = currentPayload.obj("session")
            if (session.length() == 0 || session.int("id") == 0 || session.string("status") == "failed") {
                currentJson = guarded { openTaskPianoRepair(task) } ?: return@launch
                currentPayload = taskPayload(task.builtinKind, currentJson)
            }
        }
        // The selection is checked again because each repair request suspends.
        if (selectedTask.value?.id == task.id && openGeneration == taskOpenGeneration) {
            taskDetail.value = taskDetail(task, currentJson)
            if (task.builtinKind == "builtin_math_word_problem") {
                val state = currentPayload.obj("state")
                if (state.bool("complete")) {
                    clearMathWordProblemDraft(task.id)
                } else {
                    // 未完成时载入本地草稿，已完成则清除草稿。
                    loadMathWordProblemDraft(
                        instanceId = task.id,
                        sessionId = currentPayload.obj("session").int("id"),
                        totalCount = state.int("total_count", currentPayload.array("questions").length()),
                        questionSnapshot = currentPayload.array("questions").objects()
                    )
                    consumePendingMathWordProblemReturn(task, currentPayload)
                }
            }
            route.value = AppRoute.TASK_EXECUTION
        }
    }
}

internal fun AppViewModel.startSelectedTask() {
    val task = selectedTask.value ?: return
    // Bumping the shared counter also makes any pending openTask response for this task be
    // discarded.
    val startGeneration = ++taskOpenGeneration
    viewModelScope.launch {
        // payload holds the start response: from api.startTask for jump rope, from
        // startSelectedTaskData otherwise.
        var payload = if (task.builtinKind == "builtin_smart_jump_rope") {
            if (task.date != childLocalDate()) {
                showNotice("智能跳绳只同步孩子时区当天的任务")
                return@launch
            }
            if (!networkOnline.value) {
                markSmartJumpRopeStartedOffline(task)
                return@launch
            }
            // 开始请求失败时，按情况保持离线开始或提示错误。
            try {
                api.startTask(task.id)
            } catch (exception: Exception) {
                // Cancellation is rethrown, so coroutine cancellation is not swallowed as a start
                // failure.
                if (exception is CancellationException) throw exception
                if (shouldKeepSmartJumpRopeOffline(exception)) markSmartJumpRopeStartedOffline(task)
                else showNotice(exception.message ?: "任务开始失败")
                return@launch
            }
        } else {
            guarded { startSelectedTaskData(task) } ?: return@launch
        }
        if (task.builtinKind == "builtin_bilingual_reading") {
            // Bilingual reading replaces the start payload with a second response.
            payload = guarded { startSelectedTaskBilingual(task) } ?: return@launch
        }
        if (selectedTask.value?.id != task.id || startGeneration != taskOpenGeneration) return@launch
        taskDetail.value = taskDetail(task, payload)
        if (task.builtinKind == "builtin_math_word_problem") {
            // For math word problems, the payload is narrowed to the task payload before its state
            // and session are read.
            payload = taskPayload(task.builtinKind, payload)
            val state = payload.obj("state")
            loadMathWordProblemDraft(
                instanceId = task.id,
                sessionId = payload.obj("session").int("id"),
                totalCount = state.int("total_count", payload.array("questions").length()),
                questionSnapshot = payload.array("questions").objects()
            )
        }
        showNotice("任务已开始")
        // The list is reloaded with the current filter, so the started task's status shows there.
        loadChildTasks(taskFilter.value)
    }
}

internal fun AppViewModel.startNextTaskRound(task: ChildTask) {
    viewModelScope.launch {
        val payload = guarded { startNextTaskRoundDetail(task) } ?: return@launch
        val next = payload.obj("instance")
        val nextId = next.int("next_instance_id")
        // A non-positive next_instance_id means no further round exists. Otherwise a copy of the
        // task with the new id and the "not_started" status goes through the whole openTask path.
        if (nextId <= 0) {
            showNotice("当前任务已经达到完成次数上限")
            return@launch
        }
        openTask(task.copy(id = nextId, status = "not_started"))
    }
}
