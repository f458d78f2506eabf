package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Top-level helpers for AppViewModel: loading user suggestions and their detail, submitting a
// suggestion, and saving push preferences.
suspend fun AppViewModel.loadUserSuggestions() {
    // The loading flag makes overlapping calls return at once, so only one fetch runs at a time.
    if (!api.hasSession || userSuggestionsLoading.value) return
    userSuggestionsLoading.value = true
    try {
        userSuggestions.value = api.suggestions().array("items").objects().map { it.asUserSuggestion() }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled scope stops here instead of showing a failure
        // notice; this must stay ahead of the generic Exception catch.
        throw e
    } catch (e: Exception) {
        showNotice(e.message ?: "建议记录读取失败")
    } finally {
        // Cleared in finally so a failed or cancelled load never leaves the flag stuck, which
        // would block every later call at the guard above.
        userSuggestionsLoading.value = false
    }
}

suspend fun AppViewModel.loadUserSuggestionDetail(id: Int) {
    if (id <= 0 || !api.hasSession) return
    selectedUserSuggestion.value = guarded { api.suggestion(id) }?.asUserSuggestion() ?: return
}

fun AppViewModel.submitUserSuggestion(category: String, title: String, content: String) {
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
    if (userSuggestionSaving.value) return
    userSuggestionSaving.value = true
    viewModelScope.launch {
        try {
            // A null from guarded aborts the launch without reloading or showing thanks; the
            // finally still clears the saving flag.
            guarded { api.submitSuggestion(category, cleanTitle, cleanContent) } ?: return@launch
            loadUserSuggestions()
            showNotice("建议已提交，感谢你的反馈")
        } finally {
            userSuggestionSaving.value = false
        }
    }
}

fun AppViewModel.savePushPreferences(values: Map<String, Boolean>) {
    // Only parents with a session save, and a save already in flight drops this call.
    if (role.value != UserRole.PARENT || !api.hasSession || pushPreferencesSaving.value) return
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
