package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.launch

fun AppViewModel.openUserSuggestionDetail(item: UserSuggestion) {
    // The item is set before the route so the detail screen has it while the full detail loads.
    selectedUserSuggestion.value = item
    route.value = AppRoute.USER_SUGGESTION_DETAIL
    viewModelScope.launch {
        loadUserSuggestionDetail(item.id)
    }
}

fun AppViewModel.openParentAccountManagement() {
    sleepGate.value = null
    // The role must be PARENT before syncAndroidPushRegistration runs, because that call returns
    // early for other roles.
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
        // This runs after loadGuidance finishes, since both calls share one coroutine.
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
        // The server's "email" value wins. The trimmed input is only a fallback, lowercased with
        // Locale.US so locale rules such as Turkish dotless i cannot alter it.
        accountEmail.value = email.trim().lowercase(Locale.US).let { string(body, "email", it) }
        if (bool(body, "already_verified")) {
            emailVerified.value = true
            showNotice("该邮箱已经验证")
        } else {
            showNotice("验证邮件已发送，请查收邮件")
        }
    }
}

fun AppViewModel.verifyEmail(email: String, code: String) {
    // Only the trimmed length is checked; the raw code is what gets sent.
    if (code.trim().length != 6) {
        showNotice("请输入 6 位邮箱验证码")
        return
    }
    viewModelScope.launch {
        val body = guarded { api.verifyEmail(email, code) } ?: return@launch
        applyMember(obj(body, "member"))
        showNotice("邮箱验证成功")
    }
}

fun AppViewModel.changePassword(currentPassword: String, newPassword: String, confirmation: String) {
    if (newPassword.length < 6) {
        showNotice("新密码至少需要 6 位")
        return
    }
    if (newPassword != confirmation) {
        showNotice("两次输入的新密码不一致")
        return
    }
    viewModelScope.launch {
        // A null result from guarded ends here, so a failed change keeps the current session and
        // shows no success notice.
        guarded { api.changePassword(currentPassword, newPassword) } ?: return@launch
        // On success the session is dropped so the user has to sign in again with the new
        // password.
        logout()
        showNotice("密码已修改，请使用新密码登录")
    }
}
