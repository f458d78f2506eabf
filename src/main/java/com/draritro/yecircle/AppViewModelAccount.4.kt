package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun AppViewModel.deleteAccount(password: String) {
    if (password.isBlank()) {
        showNotice("请输入当前密码")
        return
    }
    viewModelScope.launch {
        guarded {
            deleteAccountAction(api, password)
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
            requestPasswordResetAction(api, email)
        } ?: return@launch
        showNotice("如果邮箱已绑定，验证码已发送")
    }
}

fun AppViewModel.resetPassword(email: String, code: String, newPassword: String, confirmation: String) {
    // Surrounding spaces are ignored for the length check, but the code is sent untrimmed.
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
            resetPasswordAction(api, email, code, newPassword)
        } ?: return@launch
        // After a reset the old session is dropped and the user is sent to login rather than left
        // signed in.
        api.clearSession()
        route.value = AppRoute.LOGIN
        showNotice("密码已重置，请使用新密码登录")
    }
}

suspend fun AppViewModel.loadPushPreferences() {
    if (role.value != UserRole.PARENT || !api.hasSession || pushPreferencesLoading.value == true) return
    pushPreferencesLoading.value = true
    try {
        pushPreferences.value = asParentPushPreferences(api.pushPreferences())
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        showNotice(e.message ?: "提醒设置读取失败")
    } finally {
        // Clearing the flag in finally lets a later call load again even after a failure, since
        // the guard above skips while loading.
        pushPreferencesLoading.value = false
    }
}

suspend fun AppViewModel.loadParentMessages(markRead: Boolean) {
    if (role.value != UserRole.PARENT || !api.hasSession || parentMessagesLoading.value == true) return
    parentMessagesLoading.value = true
    try {
        val payload = api.pushMessages(200)
        val messages = payload.array("items").objects().map { it.asPushMessageItem() }
        parentMessages.value = messages
        // Server count wins; fall back to counting unread items locally.
        parentUnreadMessageCount.value = payload.int("unread_count", messages.count { !it.isRead })
        // Without markRead, the list and unread count stay exactly as the server returned them.
        if (!markRead) return
        api.markPushMessagesRead()
        // Local state is updated only after the server accepts the mark-read call; if it throws,
        // items keep their unread flags.
        parentMessages.value = messages.map { it.copy(isRead = true) }
        parentUnreadMessageCount.value = 0
        AndroidPushNotifications.clearParentEventNotifications(getApplication())
    } catch (e: Exception) {
        // Cancellation must propagate so a cancelled load is not reported to the user as a failed
        // read.
        if (e is CancellationException) throw e
        showNotice(e.message ?: "消息列表读取失败")
    } finally {
        parentMessagesLoading.value = false
    }
}
