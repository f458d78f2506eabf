package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Routes to the child or parent area after sign-in and starts loading that area's data.
fun AppViewModel.routeAfterAuthentication(data: JSONObject) {
    sessionRestoreAttempted = true
    applyMember(obj(data, "member"))
    aiQuota.value = asAiQuota(obj(data, "ai_quota"))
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
