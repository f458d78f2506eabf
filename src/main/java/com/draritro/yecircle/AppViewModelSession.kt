package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

fun AppViewModel.sendSms(mobile: String, purpose: String) {
    // Accepts 11 digits starting with 1 and a second digit from 3 to 9, after trimming.
    if (!Regex("^1[3-9]\\d{9}$").matches(mobile.trim())) {
        showNotice("请输入正确的手机号")
        return
    }
    // A running countdown means a code was just sent, so repeated taps are ignored without any
    // notice.
    if (smsRemaining.value > 0) return
    viewModelScope.launch {
        val data = guarded { sendSmsRequest(mobile, purpose) } ?: return@launch
        // If the server omits the delay, the resend countdown defaults to 60 seconds.
        smsRemaining.value = data.int("resend_after_seconds", 60)
        // The countdown runs as a child coroutine so the success notice is shown at once instead
        // of after the wait.
        launch { runSmsCountdown() }
        showNotice("验证码已发送")
    }
}

fun AppViewModel.smsLogin(mobile: String, code: String) {
    if (mobile.isBlank() || code.trim().length != 6) {
        showNotice("请输入手机号和6位验证码")
        return
    }
    viewModelScope.launch {
        val data = guarded { smsLoginRequest(mobile, code) } ?: return@launch
        loginMobile.value = mobile.trim()
        loginMethod.value = "phone"
        api.rememberSmsLogin(mobile.trim())
        routeAfterAuthentication(data)
    }
}

fun AppViewModel.beginRegister(source: String, account: String = "", mobile: String = "") {
    loginMethod.value = source
    registerStep.value = 1
    registerRole.value = null
    route.value = AppRoute.REGISTER
    // 保存注册页预填的账号与手机号
    prefs.edit()
        .putString("pending_account", account.trim())
        .putString("pending_mobile", mobile.trim())
        .apply()
}

fun AppViewModel.register(
    account: String,
    mobile: String,
    code: String,
    password: String,
    confirm: String
) {
    val selectedRole = registerRole.value
    if (selectedRole == null) {
        showNotice("请选择身份")
        return
    }
    if (password.length < 6 || password != confirm) {
        showNotice("密码至少6位且两次输入一致")
        return
    }
    viewModelScope.launch {
        // The password path skips the mobile and code checks; only the SMS path validates them
        // here.
        val data = if (loginMethod.value == "password") {
            guarded { registerRequest(this@register, account, password, selectedRole) }
        } else {
            if (mobile.trim().isBlank() || code.trim().length != 6) {
                showNotice("请输入手机号和6位验证码")
                return@launch
            }
            guarded { registerSmsRequest(this@register, mobile, code, password, selectedRole) }
        } ?: return@launch
        if (loginMethod.value == "password") {
            loginAccount.value = account.trim()
            loginPassword.value = password
            api.rememberPasswordLogin(account.trim(), password)
        } else {
            loginMobile.value = mobile.trim()
            api.rememberSmsLogin(mobile.trim())
        }
        applyMember(data.obj("member"))
        // The role-based default name is used only when the member data supplied no nickname.
        if (userName.value.isBlank()) {
            userName.value = if (selectedRole == UserRole.PARENT) "家长" else "孩子"
        }
        aiQuota.value = data.obj("ai_quota").asAiQuota()
        // Step 3 marks registration as finished; routing happens later in completeRegister.
        registerStep.value = 3
        role.value = selectedRole
        rememberRole(selectedRole)
        showNotice("注册成功")
    }
}

fun AppViewModel.completeRegister() {
    val selectedRole = registerRole.value
    if (selectedRole == null) {
        showNotice("请选择身份")
        return
    }
    role.value = selectedRole
    rememberRole(selectedRole)
    // Parents go straight to their home page, while children must finish setup first.
    route.value = if (selectedRole == UserRole.PARENT) {
        AppRoute.PARENT_HOME
    } else {
        AppRoute.CHILD_SETUP
    }
    viewModelScope.launch {
        loadGuidance(if (selectedRole == UserRole.PARENT) GuidanceAudience.PARENT else GuidanceAudience.CHILD)
        if (selectedRole == UserRole.PARENT) loadParentHome()
    }
}

fun AppViewModel.applyMember(member: JSONObject) {
    // An empty member object leaves all profile state unchanged, so responses without a member
    // cannot wipe the name or email.
    if (member.length() == 0) return
    userName.value = member.string("nickname", userName.value)
    timezone.value = member.string("timezone", timezone.value)
    accountEmail.value = member.string("email", accountEmail.value)
    // The verified flag is overwritten only when the key exists and is non-null; otherwise the
    // previous value is kept.
    if (member.has("email_verified") && !member.isNull("email_verified")) {
        emailVerified.value = member.bool("email_verified")
    }
    // VIP status is rebuilt only when at least one VIP key is present, and each field keeps its
    // current value unless its own key is present and non-null.
    if (member.has("is_vip") || member.has("vip_tier") ||
        member.has("vip_source") || member.has("vip_expires_at")
    ) {
        val current = vipStatus.value
        val isVip = if (member.has("is_vip") && !member.isNull("is_vip")) {
            member.bool("is_vip")
        } else {
            current.isVip
        }
        vipStatus.value = current.copy(
            isVip = isVip,
            tier = if (member.has("vip_tier") && !member.isNull("vip_tier")) {
                // The fallback tier follows the resolved VIP flag, so a member just made VIP
                // defaults to "vip" rather than "regular".
                member.string("vip_tier", if (isVip) "vip" else "regular")
            } else current.tier,
            source = if (member.has("vip_source") && !member.isNull("vip_source")) {
                member.string("vip_source", "none")
            } else current.source,
            expiresAt = if (member.has("vip_expires_at")) {
                member.string("vip_expires_at").ifBlank { null }
            } else current.expiresAt
        )
    }
}

// Routes to the child or parent area after sign-in and starts loading that area's data.
fun AppViewModel.routeAfterAuthentication(data: JSONObject) {
    sessionRestoreAttempted = true
    applyMember(data.obj("member"))
    aiQuota.value = data.obj("ai_quota").asAiQuota()
    val preferred = preferredRole()
    role.value = preferred
    if (preferred == UserRole.CHILD) {
        applyChild(data)
        viewModelScope.launch {
            // The child branch returns early, so only the parent branch starts push registration
            // and the VIP purchase load.
            loadGuidance(GuidanceAudience.CHILD)
            loadChildProfile()
            requestSmartJumpRopeFlush()
        }
        return
    }
    route.value = AppRoute.PARENT_HOME
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadParentHome()
    }
    // Runs in its own coroutine, so a slow or failing purchase load never holds up guidance or the
    // parent home.
    viewModelScope.launch { loadVipPurchaseData() }
    syncAndroidPushRegistration()
}

// Drops the local session and resets the account state back to the login screen.
fun AppViewModel.invalidateSession(notifyUser: Boolean) {
    api.clearSession()
    childPageSyncTask?.cancel()
    childPageSyncTask = null
    childPageSyncKey = null
    sessionRestoreAttempted = false
    // Marks startup as resolved even though the session is gone, so startup ends on the login
    // route.
    startupSessionResolved = true
    sleepGate.value = null
    stopPresence("auth_required")
    stopScreenTimeSyncService()
    // Falls back to the parent role, so the next sign-in starts from a neutral state instead of
    // the last child view.
    role.value = UserRole.PARENT
    screenTime.value = DeviceUsageRemote()
    screenTimeAuthorized.value = false
    screenTimeSynced.value = false
    route.value = AppRoute.LOGIN
    restoreSavedLoginForm()
    children.value = emptyList()
    selectedChild.value = ChildProfile()
    userName.value = ""
    accountEmail.value = ""
    emailVerified.value = false
    childBindingQuota.value = ChildBindingQuota()
    aiQuota.value = AiQuotaSnapshot()
    vipCatalog.value = VipCatalog()
    vipStatus.value = VipStatus()
    pushPreferences.value = ParentPushPreferences()
    parentMessages.value = listOf()
    parentUnreadMessageCount.value = 0
    parentMessagesLoading.value = false
    parentGuidanceMessages.value = emptyList()
    childGuidanceMessages.value = emptyList()
    guidanceUsedIds.clear()
    guidanceLastMessageIds.clear()
    // The bump lets observers reload guidance even when both message lists were already empty.
    guidanceRevision.value += 1
    if (notifyUser) {
        showNotice("登录状态已失效，请重新登录")
    }
}

// Screens outside the login flow require a session.
fun AppViewModel.enforceAuthenticatedRoute() {
    // Login, register and password reset are the only routes allowed without a session. Any other
    // route without one is reset silently.
    if (route.value != AppRoute.LOGIN &&
        route.value != AppRoute.REGISTER &&
        route.value != AppRoute.PASSWORD_RESET &&
        !api.hasSession
    ) {
        invalidateSession(notifyUser = false)
    }
}

fun AppViewModel.logout() {
    viewModelScope.launch {
        // Server-side cleanup runs first, while the session is still valid.
        AndroidPushRegistration.unregisterIfPossible(getApplication(), api)
        api.logout()
        // The local session is cleared even if the server logout call before it fails, so the
        // device always ends up signed out.
        api.clearSession()
        childPageSyncTask?.cancel()
        childPageSyncTask = null
        childPageSyncKey = null
        sessionRestoreAttempted = false
        sleepGate.value = null
        screenTime.value = DeviceUsageRemote()
        screenTimeAuthorized.value = false
        screenTimeSynced.value = false
        route.value = AppRoute.LOGIN
        restoreSavedLoginForm()
        children.value = emptyList()
        userName.value = ""
        accountEmail.value = ""
        emailVerified.value = false
        childBindingQuota.value = ChildBindingQuota()
        aiQuota.value = AiQuotaSnapshot()
        vipCatalog.value = VipCatalog()
        vipStatus.value = VipStatus()
        pushPreferences.value = ParentPushPreferences()
        parentMessages.value = listOf()
        parentUnreadMessageCount.value = 0
        parentMessagesLoading.value = false
        userSuggestions.value = listOf()
        userSuggestionsLoading.value = false
        userSuggestionSaving.value = false
        selectedUserSuggestion.value = null
        parentGuidanceMessages.value = emptyList()
        childGuidanceMessages.value = emptyList()
        guidanceUsedIds.clear()
        guidanceLastMessageIds.clear()
        guidanceRevision.value += 1
    }
}

fun AppViewModel.openParent() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    // The role is remembered so a later preferredRole() call during sign-in picks the parent area
    // again.
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_HOME
    syncAndroidPushRegistration()
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadParentHome()
    }
}

// Account helpers for AppViewModel: the functions that open and close the profile, push settings,
// messages, permission, about-update and user-suggestion screens, and the loaders behind them.

fun AppViewModel.openParentProfile() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_PROFILE
    syncAndroidPushRegistration()
    // Guidance loads first, then the home data, one after the other in a single coroutine.
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadParentHome()
    }
}

fun AppViewModel.openChildProfile() {
    sleepGate.value = null
    role.value = UserRole.CHILD
    rememberRole(UserRole.CHILD)
    route.value = AppRoute.CHILD_PROFILE
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.CHILD)
        loadChildProfile(false)
    }
}

fun AppViewModel.openParentPushSettings() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_PUSH_SETTINGS
    syncAndroidPushRegistration()
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadPushPreferences()
    }
}

fun AppViewModel.openParentMessages() {
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.PARENT_MESSAGES
    syncAndroidPushRegistration()
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
    }
}

fun AppViewModel.openPhonePermissions() {
    sleepGate.value = null
    rememberRole(role.value)
    route.value = AppRoute.PHONE_PERMISSIONS
}

fun AppViewModel.openAboutUpdate() {
    sleepGate.value = null
    rememberRole(role.value)
    route.value = AppRoute.ABOUT_UPDATE
}

fun AppViewModel.closeAboutUpdate() {
    // Any role other than CHILD, including an unset one, returns to the parent profile.
    route.value = if (role.value == UserRole.CHILD) AppRoute.CHILD_PROFILE else AppRoute.PARENT_PROFILE
}

suspend fun AppViewModel.loadAboutUpdate() {
    // Skip the call while a load is in flight, so repeated calls never start overlapping requests.
    if (aboutUpdateLoading.value) return
    aboutUpdateLoading.value = true
    try {
        aboutUpdateContent.value = api.about().asAboutUpdateContent()
    } catch (exception: Exception) {
        // Rethrow cancellation so the coroutine still stops when its scope is cancelled; any other
        // failure is dropped and the previous about content stays shown.
        if (exception is CancellationException) throw exception
    } finally {
        // Reset in finally so a failed or cancelled load does not leave the flag stuck and block
        // every later load.
        aboutUpdateLoading.value = false
    }
}

fun AppViewModel.refreshPhonePermissions() {
    // Bumping the revision lets observers of this counter recheck permission state even when
    // nothing else changed.
    phonePermissionsRevision.value += 1
}

fun AppViewModel.openUserSuggestions() {
    sleepGate.value = null
    rememberRole(role.value)
    // Clear the selection before routing so the screen never opens on a stale suggestion.
    selectedUserSuggestion.value = null
    route.value = AppRoute.USER_SUGGESTIONS
    viewModelScope.launch {
        loadUserSuggestions()
    }
}

fun AppViewModel.closeUserSuggestions() {
    selectedUserSuggestion.value = null
    route.value = if (role.value == UserRole.CHILD) AppRoute.CHILD_PROFILE else AppRoute.PARENT_PROFILE
}
