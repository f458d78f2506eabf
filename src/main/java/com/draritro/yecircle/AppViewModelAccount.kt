/*
 * Extends AppViewModel with account, session, app-update and notice logic, all by reading and
 * writing the view model's observable holders such as loading, error, toast, route and
 * appUpdateState. Many network actions run in viewModelScope and wrap the call in guarded, which
 * returns null on failure so callers stop with ?: return@launch after a notice has already been
 * shown. The update flow moves appUpdateState from Available to Downloading, then to
 * PermissionRequired or Installing, and falls back to Failed on errors. The push-preference,
 * message and suggestion loaders each use their own loading flag as a reentry guard and reset it
 * in finally.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.json.JSONObject

// AppViewModel extension functions that handle account, VIP, task-history date,
// error notice and app update logic.

fun AppViewModel.vipExpiryMillis(raw: String): Long? {
    // Patterns are tried from most to least specific, and the first one that parses wins.
    // SimpleDateFormat.parse(String) accepts a matching prefix, so trying "yyyy-MM-dd" first would
    // silently drop the time from longer strings. The X patterns take their offset from the text,
    // and the rest are read as UTC.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"
    )
    patterns.forEach { pattern ->
        val millis = runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(raw.trim())?.time
        }.getOrNull()
        if (millis != null) return millis
    }
    return null
}

/**
 * A set flag with a blank or unparseable expiry counts as active. Only a parseable expiry can turn
 * an active flag off. For example, flag=true with an expiry one second in the past returns false.
 */
fun AppViewModel.vipFlagIsActive(flag: Boolean, raw: String?): Boolean {
    if (!flag) return false
    if (raw.isNullOrBlank()) return true
    val expiry = vipExpiryMillis(raw) ?: return true
    return expiry > System.currentTimeMillis()
}

/**
 * When no history date has been chosen, the child's local date is shown.
 */
fun AppViewModel.taskHistoryDateLabel(): String = taskHistoryDate.value.ifBlank { childLocalDate() }

/**
 * The label is parsed as midnight UTC, which matches setTaskHistoryDate, so a selected day
 * converts to millis and back without shifting. An unparseable label falls back to the current
 * time.
 */
fun AppViewModel.taskHistoryDatePickerMillis(): Long {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return runCatching { format.parse(taskHistoryDateLabel())?.time }.getOrNull() ?: System.currentTimeMillis()
}

/**
 * The value is formatted in UTC to mirror the parse above. Using the device zone could shift the
 * day for zones behind UTC.
 */
fun AppViewModel.setTaskHistoryDate(selectedDateMillis: Long) {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    taskHistoryDate.value = format.format(Date(selectedDateMillis))
}

/**
 * Sets loading and clears error before running the action, and resets loading in finally even on
 * cancellation. Returns the action's result, or null on failure. An action that legitimately
 * returns null looks the same to callers as a failure.
 */
suspend fun <T> AppViewModel.guarded(action: suspend () -> T): T? {
    loading.value = true
    error.value = null
    return try {
        action()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine actually stops and is not reported as a
        // request error.
        if (e is CancellationException) throw e
        // Auth errors end the session; other failures are shown to the user.
        val code = (e as? V4Exception)?.code
        if (code in setOf("V4-AUTH-40102", "V4-AUTH-40103", "V4-AUTH-40104")) {
            // Only code 40103 passes false to invalidateSession. The other two auth codes pass
            // true.
            invalidateSession(code != "V4-AUTH-40103")
        } else {
            val message = e.message ?: "请求失败"
            error.value = message
            showNotice(message)
        }
        null
    } finally {
        loading.value = false
    }
}

/**
 * True when the device is offline, or when the error is a V4Exception that carries no status code.
 */
fun AppViewModel.shouldKeepSmartJumpRopeOffline(error: Exception): Boolean =
    !networkOnline.value || (error is V4Exception && error.statusCode == null)

/**
 * Connectivity is checked first, and then the quota is refreshed from the server before deciding.
 * The daily limit is tested before the retry delay, so an exhausted quota shows the daily message
 * even when a wait is also pending. Any request failure shows a notice and returns false.
 */
suspend fun AppViewModel.ensureAiQuotaAvailable(): Boolean {
    if (!networkOnline.value) {
        showNotice("当前没有网络连接，请检查网络后重试")
        return false
    }
    return try {
        aiQuota.value = api.aiQuota().asAiQuota()
        val quota = aiQuota.value
        when {
            quota.remainingToday <= 0 -> {
                showNotice("今日 AI 识别次数已用完，请明天再试")
                false
            }
            quota.retryAfterSeconds > 0 -> {
                showNotice("AI 调用过于频繁，请等待 ${quota.retryAfterSeconds} 秒后再试")
                false
            }
            else -> true
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        val message = e.message ?: "AI 调用限制检查失败"
        error.value = message
        showNotice(message)
        false
    }
}

/**
 * Each call replaces the toast and starts its own 2.6-second timer. A timer clears the toast only
 * if it still shows the same text, so an older timer never hides a newer message. Repeating the
 * same text can, however, be cleared early by the first call's timer.
 */
fun AppViewModel.showNotice(message: String) {
    toast.value = message
    viewModelScope.launch {
        delay(2600)
        if (toast.value == message) toast.value = null
    }
}

/**
 * A skip lasts only until localDate() returns a different value.
 */
fun AppViewModel.appUpdateSkippedToday(): Boolean =
    prefs.getString(appUpdateSkippedDateKey, "") == localDate()

fun AppViewModel.skipAppUpdateForToday() {
    prefs.edit().putString(appUpdateSkippedDateKey, localDate()).apply()
    appUpdateState.value = AppUpdateState.Idle
}

/**
 * Without force, a check is skipped if the user skipped updates today or if the last check was
 * under 900 000 ms (15 minutes) ago. Force bypasses those two gates, but a dialog or download in
 * progress and being offline still stop the check.
 */
fun AppViewModel.checkForAppUpdate(force: Boolean = false) {
    val now = System.currentTimeMillis()
    if (!force && appUpdateSkippedToday()) return
    if (!force && now - lastAppUpdateCheckAt < 900_000L) return
    val currentState = appUpdateState.value
    if (
        currentState is AppUpdateState.Available ||
        currentState is AppUpdateState.Downloading ||
        currentState is AppUpdateState.PermissionRequired ||
        currentState is AppUpdateState.Installing
    ) return
    if (!networkOnline.value) return

    // The timestamp is recorded before fetching, so a failed fetch also starts the 15-minute
    // throttle.
    lastAppUpdateCheckAt = now
    // Any earlier check still running is cancelled, so only one result can set the state.
    appUpdateCheckJob?.cancel()
    appUpdateCheckJob = viewModelScope.launch {
        // A fetch failure or an up-to-date version ends the check silently and leaves the state
        // unchanged.
        val manifest = runCatching { AppUpdateClient.fetchManifest() }.getOrNull() ?: return@launch
        if (manifest.versionCode <= BuildConfig.VERSION_CODE) return@launch
        // The skip is rechecked because the user may have skipped updates while the fetch was
        // running.
        if (force || !appUpdateSkippedToday()) {
            appUpdateState.value = AppUpdateState.Available(manifest)
        }
    }
}

/**
 * A download starts only from Available, or from Failed as a retry. Any other state returns
 * without action.
 */
fun AppViewModel.downloadAndInstallAppUpdate() {
    val info = when (val state = appUpdateState.value) {
        is AppUpdateState.Available -> state.info
        is AppUpdateState.Failed -> state.info
        else -> null
    } ?: return
    if (!networkOnline.value) {
        appUpdateState.value = AppUpdateState.Failed(info, "当前没有网络连接，请连接网络后重试")
        return
    }
    // Downloading at 0 is set synchronously, so the state leaves Available before the coroutine
    // runs.
    appUpdateState.value = AppUpdateState.Downloading(info, 0)
    viewModelScope.launch {
        try {
            val file = AppUpdateClient.download(getApplication<Application>(), info) { progress ->
                appUpdateState.value = AppUpdateState.Downloading(info, progress)
            }
            // The file is recorded before the permission check, so it is set in both branches.
            pendingAppUpdateFile = file
            // Without the install-unknown-apps permission, the state becomes PermissionRequired
            // and system settings are opened instead of the installer.
            if (!canInstallApk()) {
                appUpdateState.value = AppUpdateState.PermissionRequired(info)
                openAppInstallSettings()
            } else {
                launchAppInstaller(info, file)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            appUpdateState.value = AppUpdateState.Failed(info, "更新下载失败，请稍后重试")
        }
    }
}

fun AppViewModel.openAppInstallSettings() {
    val application = getApplication<Application>()
    // The settings screen is started from the application context, which requires
    // FLAG_ACTIVITY_NEW_TASK. A failure to start it is swallowed.
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${application.packageName}")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { application.startActivity(intent) }
}

fun AppViewModel.canInstallApk(): Boolean {
    return getApplication<Application>().packageManager.canRequestPackageInstalls()
}

fun AppViewModel.launchAppInstaller(info: AppUpdateInfo, file: File) {
    // A missing file marks the update Failed and clears pendingAppUpdateFile so it is not reused.
    if (!file.isFile) {
        appUpdateState.value = AppUpdateState.Failed(info, "更新包不存在，请重新下载")
        pendingAppUpdateFile = null
        return
    }
    try {
        getApplication<Application>().startActivity(AppUpdateClient.installIntent(getApplication(), file))
        // Installing is set only after startActivity returns without throwing.
        appUpdateState.value = AppUpdateState.Installing(info)
    } catch (_: Exception) {
        appUpdateState.value = AppUpdateState.Failed(info, "无法打开系统安装器，请稍后重试")
    }
}

/**
 * A null from guarded, meaning a failed or auth-rejected request, clears the stored session and
 * restores the saved login form. startupSessionResolved is set in finally, so it also becomes true
 * when this call throws or is cancelled.
 */
suspend fun AppViewModel.restoreSession() {
    try {
        val session = guarded { api.request("/auth/session") }
        if (session == null) {
            api.clearSession()
            restoreSavedLoginForm()
        } else {
            routeAfterAuthentication(session)
        }
    } finally {
        startupSessionResolved = true
    }
}

/**
 * Does not use guarded, because specific auth codes need their own handling: an unknown account
 * starts registration, and a wrong password gets a fixed message. The account is trimmed but the
 * password is kept as typed. The draft is saved before the request, while rememberPasswordLogin
 * runs only after a successful login.
 */
fun AppViewModel.login(account: String, password: String) {
    if (account.isBlank() || password.isBlank()) {
        showNotice("请输入账号和密码")
        return
    }
    loginAccount.value = account.trim()
    loginPassword.value = password
    loginMethod.value = "password"
    rememberLoginDraft()
    viewModelScope.launch {
        loading.value = true
        error.value = null
        try {
            val session = api.login(account.trim(), password)
            api.rememberPasswordLogin(account.trim(), password)
            routeAfterAuthentication(session)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: V4Exception) {
            when (exception.code) {
                "V4-AUTH-40401" -> { beginRegister("password", account.trim()); showNotice("账号不存在，请先注册") }
                "V4-AUTH-40101" -> showNotice("密码错误，无法登录")
                else -> { error.value = exception.message; showNotice(exception.message ?: "登录失败，请稍后重试") }
            }
        } catch (exception: Exception) {
            error.value = exception.localizedMessage
            showNotice(exception.localizedMessage ?: "登录失败，请稍后重试")
        } finally {
            loading.value = false
        }
    }
}

/**
 * The list item is shown at once, and the full detail then replaces it when loaded.
 */
fun AppViewModel.openUserSuggestionDetail(item: UserSuggestion) {
    selectedUserSuggestion.value = item
    route.value = AppRoute.USER_SUGGESTION_DETAIL
    viewModelScope.launch {
        loadUserSuggestionDetail(item.id)
    }
}

/**
 * Switching to parent management clears sleepGate, persists the parent role and then syncs push
 * registration, which needs the role to already be PARENT.
 */
fun AppViewModel.openParentAccountManagement() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_ACCOUNT_MANAGEMENT
    syncAndroidPushRegistration()
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
    }
}

fun AppViewModel.openPasswordReset() {
    sleepGate.value = null
    route.value = AppRoute.PASSWORD_RESET
}

fun AppViewModel.openParentWishes() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_WISHES
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadParentWishLibrary()
    }
}

fun AppViewModel.markNotificationPermissionPrompted() {
    notificationPermissionPrompted.value = true
}

// Push registration only applies to parents with an active session.
fun AppViewModel.syncAndroidPushRegistration() {
    if (role.value != UserRole.PARENT || !api.hasSession) return
    viewModelScope.launch {
        AndroidPushRegistration.registerIfPossible(getApplication(), api)
    }
}

fun AppViewModel.sendEmailVerification(email: String) {
    if (email.trim().isEmpty()) {
        showNotice("请输入邮箱地址")
        return
    }
    viewModelScope.launch {
        val body = guarded { api.sendEmailVerification(email) } ?: return@launch
        // The trimmed, lowercased input is passed to body.string along with the "email" key.
        accountEmail.value = email.trim().lowercase(Locale.US).let { body.string("email", it) }
        if (body.bool("already_verified")) {
            emailVerified.value = true
            showNotice("该邮箱已经验证")
        } else {
            showNotice("验证邮件已发送，请查收邮件")
        }
    }
}

fun AppViewModel.verifyEmail(email: String, code: String) {
    // The code must be exactly six characters after trimming. Its content is checked by the
    // server.
    if (code.trim().length != 6) {
        showNotice("请输入 6 位邮箱验证码")
        return
    }
    viewModelScope.launch {
        val body = guarded { api.verifyEmail(email, code) } ?: return@launch
        applyMember(body.obj("member"))
        showNotice("邮箱验证成功")
    }
}

fun AppViewModel.changePassword(currentPassword: String, newPassword: String, confirmation: String) {
    // Length is counted on the untrimmed new password. The current password is only checked by the
    // server.
    if (newPassword.length < 6) {
        showNotice("新密码至少需要 6 位")
        return
    }
    if (newPassword != confirmation) {
        showNotice("两次输入的新密码不一致")
        return
    }
    viewModelScope.launch {
        guarded { api.changePassword(currentPassword, newPassword) } ?: return@launch
        // A successful change logs the user out, so the next login must use the new password.
        logout()
        showNotice("密码已修改，请使用新密码登录")
    }
}

fun AppViewModel.deleteAccount(password: String) {
    if (password.isBlank()) {
        showNotice("请输入当前密码")
        return
    }
    viewModelScope.launch {
        guarded {
            deleteAccountRequest(this@deleteAccount, password)
        } ?: return@launch
        logout()
        showNotice("账号已注销")
    }
}

fun AppViewModel.requestPasswordReset(email: String) {
    if (email.trim().isEmpty()) {
        showNotice("请输入邮箱地址")
        return
    }
    viewModelScope.launch {
        guarded {
            passwordResetRequest(this@requestPasswordReset, email)
        } ?: return@launch
        // The same notice is shown whether or not the email is bound.
        showNotice("如果邮箱已绑定，验证码已发送")
    }
}

fun AppViewModel.resetPassword(email: String, code: String, newPassword: String, confirmation: String) {
    if (code.trim().length != 6) {
        showNotice("请输入 6 位邮箱验证码")
        return
    }
    if (newPassword.length < 6) {
        showNotice("新密码至少需要 6 位")
        return
    }
    if (newPassword != confirmation) {
        showNotice("两次输入的新密码不一致")
        return
    }
    viewModelScope.launch {
        guarded {
            resetPasswordRequest(this@resetPassword, email, code, newPassword)
        } ?: return@launch
        // Reset clears the session and routes straight to LOGIN rather than calling logout.
        api.clearSession()
        route.value = AppRoute.LOGIN
        showNotice("密码已重置，请使用新密码登录")
    }
}

suspend fun AppViewModel.loadPushPreferences() {
    // The loader returns early for non-parents, when there is no session, or when a load is
    // already running.
    if (role.value != UserRole.PARENT || !api.hasSession || pushPreferencesLoading.value) return
    pushPreferencesLoading.value = true
    try {
        pushPreferences.value = api.pushPreferences().asParentPushPreferences()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        showNotice(e.message ?: "提醒设置读取失败")
    } finally {
        pushPreferencesLoading.value = false
    }
}

suspend fun AppViewModel.loadParentMessages(markRead: Boolean) {
    if (role.value != UserRole.PARENT || !api.hasSession || parentMessagesLoading.value) return
    parentMessagesLoading.value = true
    try {
        // Requests up to 200 messages. The unread count falls back to the local count when the
        // payload lacks it.
        val payload = api.pushMessages(200)
        val messages = payload.array("items").objects().map { it.asPushMessageItem() }
        parentMessages.value = messages
        // Server count wins; fall back to counting unread items locally.
        parentUnreadMessageCount.value = payload.int("unread_count", messages.count { !it.isRead })
        // Returning here still runs finally, so the loading flag is reset.
        if (!markRead) return
        // The server is marked read first, so local messages and the badge change only if that
        // call succeeds.
        api.markPushMessagesRead()
        parentMessages.value = messages.map { it.copy(isRead = true) }
        parentUnreadMessageCount.value = 0
        AndroidPushNotifications.clearParentEventNotifications(getApplication())
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        showNotice(e.message ?: "消息列表读取失败")
    } finally {
        parentMessagesLoading.value = false
    }
}

// Top-level helpers for AppViewModel: loading user suggestions and their detail, submitting a
// suggestion, and saving push preferences.
suspend fun AppViewModel.loadUserSuggestions() {
    if (!api.hasSession || userSuggestionsLoading.value) return
    userSuggestionsLoading.value = true
    try {
        userSuggestions.value = api.suggestions().array("items").objects().map { it.asUserSuggestion() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showNotice(e.message ?: "建议记录读取失败")
    } finally {
        userSuggestionsLoading.value = false
    }
}

suspend fun AppViewModel.loadUserSuggestionDetail(id: Int) {
    if (id <= 0 || !api.hasSession) return
    // On failure, or when the response is null, the previously selected suggestion is kept.
    selectedUserSuggestion.value = guarded { api.suggestion(id) }?.asUserSuggestion() ?: return
}

fun AppViewModel.submitUserSuggestion(category: String, title: String, content: String, onSubmitted: () -> Unit = {}) {
    val cleanTitle = title.trim()
    val cleanContent = content.trim()
    if (cleanTitle.isBlank()) {
        showNotice("请输入建议标题")
        return
    }
    if (cleanContent.isBlank()) {
        showNotice("请输入建议内容")
        return
    }
    // The saving flag is checked only after validation, so invalid input never sets it. It is
    // reset in finally, even when guarded fails and the coroutine returns early.
    if (userSuggestionSaving.value) return
    userSuggestionSaving.value = true
    viewModelScope.launch {
        try {
            guarded { submitUserSuggestionRequest(category, cleanTitle, cleanContent) } ?: return@launch
            // The callback runs before the list reloads, and only after a successful submit.
            onSubmitted()
            loadUserSuggestions()
            showNotice("建议已提交，感谢你的反馈")
        } finally {
            userSuggestionSaving.value = false
        }
    }
}

fun AppViewModel.savePushPreferences(values: Map<String, Boolean>) {
    if (role.value != UserRole.PARENT || !api.hasSession || pushPreferencesSaving.value) return
    // The request is built only from the given map. The server's response, not the map, becomes
    // the stored preferences.
    val next = ParentPushPreferences(values)
    pushPreferencesSaving.value = true
    viewModelScope.launch {
        try {
            pushPreferences.value = api.updatePushPreferences(next.asJson()).asParentPushPreferences()
            showNotice("提醒设置已保存")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showNotice(e.message ?: "提醒设置保存失败")
        } finally {
            pushPreferencesSaving.value = false
        }
    }
}
