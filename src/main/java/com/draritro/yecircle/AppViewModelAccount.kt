package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// AppViewModel extension functions that handle account, VIP, task-history date,
// error notice and app update logic.

fun AppViewModel.vipExpiryMillis(raw: String): Long? {
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"
    )
    // Patterns are tried most specific first; the first non-lenient parse that succeeds wins, and
    // strings without a zone are read as UTC.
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

fun AppViewModel.vipFlagIsActive(flag: Boolean, raw: String?): Boolean {
    if (!flag) return false
    // A set flag with no expiry date counts as active indefinitely.
    if (raw.isNullOrBlank()) return true
    // An unparseable expiry keeps the flag active; only a parsed time at or before now turns it
    // off.
    val expiry = vipExpiryMillis(raw) ?: return true
    return expiry > System.currentTimeMillis()
}

fun AppViewModel.taskHistoryDateLabel(): String = taskHistoryDate.value.ifBlank { childLocalDate() }

fun AppViewModel.taskHistoryDatePickerMillis(): Long {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    // Falls back to now when the label does not parse as yyyy-MM-dd.
    return runCatching { format.parse(taskHistoryDateLabel())?.time }.getOrNull() ?: System.currentTimeMillis()
}

fun AppViewModel.setTaskHistoryDate(selectedDateMillis: Long) {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    taskHistoryDate.value = format.format(Date(selectedDateMillis))
}

suspend fun <T> AppViewModel.guarded(action: suspend () -> T): T? {
    loading.value = true
    error.value = null
    return try {
        action()
    } catch (e: Exception) {
        // Cancellation is rethrown so coroutine cancellation keeps working instead of being
        // reported as a request failure.
        if (e is CancellationException) throw e
        // Auth errors end the session; other failures are shown to the user.
        val code = (e as? V4Exception)?.code
        // Code 40103 ends the session with false passed to invalidateSession; 40102 and 40104 pass
        // true. All three skip the error notice.
        if (code in setOf("V4-AUTH-40102", "V4-AUTH-40103", "V4-AUTH-40104")) {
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

fun AppViewModel.shouldKeepSmartJumpRopeOffline(error: Exception): Boolean =
    !networkOnline.value || (error is V4Exception && error.statusCode == null)

suspend fun AppViewModel.ensureAiQuotaAvailable(): Boolean {
    if (!networkOnline.value) {
        showNotice("当前没有网络连接，请检查网络后重试")
        return false
    }
    return try {
        aiQuota.value = asAiQuota(api.aiQuota())
        val quota = aiQuota.value
        when {
            // The daily limit is checked before the retry delay, so an exhausted quota shows that
            // notice even when a delay is also set.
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

fun AppViewModel.showNotice(message: String) {
    toast.value = message
    viewModelScope.launch {
        delay(2600)
        // Only clears the toast if no newer message replaced it during the 2.6 second delay.
        if (toast.value == message) toast.value = null
    }
}

fun AppViewModel.appUpdateSkippedToday(): Boolean =
    prefs.getString(appUpdateSkippedDateKey, "") == localDate()

fun AppViewModel.skipAppUpdateForToday() {
    prefs.edit().putString(appUpdateSkippedDateKey, localDate()).apply()
    appUpdateState.value = AppUpdateState.Idle
}

fun AppViewModel.checkForAppUpdate(force: Boolean = false) {
    val now = System.currentTimeMillis()
    if (!force && appUpdateSkippedToday()) return
    // Non-forced checks run at most once per 900,000 ms, i.e. 15 minutes, measured from the last
    // check that got past the guards below.
    if (!force && now - lastAppUpdateCheckAt < 900_000L) return
    val currentState = appUpdateState.value
    if (
        currentState is AppUpdateState.Available ||
        currentState is AppUpdateState.Downloading ||
        currentState is AppUpdateState.PermissionRequired ||
        currentState is AppUpdateState.Installing
    ) return
    if (!networkOnline.value) return

    lastAppUpdateCheckAt = now
    appUpdateCheckJob?.cancel()
    appUpdateCheckJob = viewModelScope.launch {
        // A failed or empty manifest fetch ends silently; the 15-minute throttle was already
        // stamped, so no retry until it lapses or a forced check.
        val manifest = runCatching { AppUpdateClient.fetchManifest() }.getOrNull() ?: return@launch
        if (manifest.versionCode <= 263) return@launch
        // Re-checked after the fetch because the user may have skipped today's update while the
        // request was in flight.
        if (force || !appUpdateSkippedToday()) {
            appUpdateState.value = AppUpdateState.Available(manifest)
        }
    }
}
