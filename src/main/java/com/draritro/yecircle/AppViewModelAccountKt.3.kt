package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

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
