/*
 * Extension functions on AppViewModel that run child screen-time syncing and the app's foreground
 * and background handling. When a child's app comes to the foreground,
 * synchronizeChildUsageOnPageChange merges overlapping callers onto one lazy async task. That task
 * runs a forced synchronizeChildUsageBeforeEvaluation, which works under childUsageEntryMutex,
 * syncs through AndroidScreenTimeSync, settles usage on the server and updates screenTime,
 * screenTimeAuthorized and screenTimeSynced. Going to the background cancels the banner timer and
 * clears childPageSyncKey, so the next foreground syncs again.
 */
package com.draritro.yecircle

import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.util.Date
import java.util.TimeZone

fun AppViewModel.screenTimeSupportIntent(): Intent =
    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

fun AppViewModel.isUsageAccessGranted(): Boolean =
    AndroidScreenTimeSync.isUsageAccessGranted(getApplication())

suspend fun AppViewModel.synchronizeChildUsageBeforeEvaluation(
    force: Boolean = false
): Boolean {
    // Non-child roles and missing sessions count as success, so callers go on without a sync.
    if (role.value != UserRole.CHILD || !api.hasSession) return true
    return childUsageEntryMutex.withLock {
        // If the selected child id is not positive, the stored usage_child_id is used; if that is
        // 0 too, no day key exists and the once-per-day skip and day stamp are both bypassed.
        val childId = selectedChild.value.id.takeIf { it > 0 }
            ?: prefs.getInt("usage_child_id", 0)
        val childScopedDayKey = if (childId > 0) {
            "screen_time.entry_sync_day.$childId"
        } else {
            null
        }
        val currentChildDate = childLocalDate()
        // Unless forced, sync at most once per child-local day.
        if (!force && childScopedDayKey != null &&
            prefs.getString(childScopedDayKey, "") == currentChildDate) {
            return true
        }
        val result = AndroidScreenTimeSync.syncUntilCaughtUp(
            getApplication(),
            api
        )
        screenTimeAuthorized.value = result.authorized
        // Reset here and set to true again only after a completed sync and a successful
        // settlement.
        screenTimeSynced.value = false
        // The snapshot is shown even when the sync is incomplete; the total adds up each
        // application's activitySeconds, so 120 and 300 give 420.
        result.snapshot?.let { snapshot ->
            screenTime.value = DeviceUsageRemote(
                reportCount = 1,
                totalActivitySeconds = snapshot.applications.sumOf { it.activitySeconds },
                timezone = TimeZone.getDefault().id,
                lastCollectedAt = Date().toString(),
                applications = snapshot.applications
            )
        }
        if (!result.completed) {
            showNotice("本机使用时间尚未同步完成，请联网后重试")
            return@withLock false
        }
        // runCatching turns an exception from settlement into a false result with a notice,
        // instead of letting it escape the lock.
        val settlement = runCatching { api.settleDeviceUsageAfterSync() }
        if (settlement.isFailure) {
            showNotice("本机使用时间分析暂未完成，请稍后重试")
            return@withLock false
        }
        screenTimeSynced.value = result.authorized
        // The day is stamped only on full success, so a failed attempt is retried by the next
        // unforced call on the same day.
        childScopedDayKey?.let { prefs.edit().putString(it, currentChildDate).apply() }
        true
    }
}

suspend fun AppViewModel.synchronizeChildUsageOnPageChange(
    pageKey: String? = null
): Boolean {
    if (role.value != UserRole.CHILD || !api.hasSession) return true
    val childId = selectedChild.value.id.takeIf { it > 0 }
        ?: prefs.getInt("usage_child_id", 0)
    val currentPageKey = pageKey ?: trackedChildPage() ?: route.value.name
    val syncKey = "$childId|$currentPageKey"
    // After a success sets the key, for example "7|HOME", returning to that page for child 7 does
    // nothing until going to the background clears the key.
    if (childPageSyncKey == syncKey && childPageSyncTask == null) return true
    val existingTask = childPageSyncTask
    // A concurrent caller waits for the running task and gets its result, even if it asked for a
    // different page key.
    if (existingTask != null) return existingTask.await()
    // With LAZY start the work begins only at the await below, after the task is stored where
    // other callers can find it.
    val task = viewModelScope.async(start = CoroutineStart.LAZY) {
        synchronizeChildUsageBeforeEvaluation(force = true)
    }
    childPageSyncTask = task
    return try {
        task.await().also { completed ->
            if (completed) childPageSyncKey = syncKey
        }
    } finally {
        // The identity check clears the slot only if it still holds this task; finally also runs
        // on cancellation or error.
        if (childPageSyncTask === task) childPageSyncTask = null
    }
}

fun AppViewModel.handleAppForegrounded() {
    screenTimeBannerSessionStarted = false
    handleMathWordProblemReturn()
    mathWordProblemBackgroundMarked = false
    // Resumes a pending APK install if install permission was granted while the app was away.
    pendingAppUpdateFile?.let { file ->
        if (appUpdateState.value is AppUpdateState.PermissionRequired &&
            file.isFile && canInstallApk()
        ) {
            (appUpdateState.value as? AppUpdateState.PermissionRequired)
                ?.info?.let { launchAppInstaller(it, file) }
        }
    }
    checkForAppUpdate()
    checkServiceHealth()
    if (api.hasSession && route.value != AppRoute.LOGIN && route.value != AppRoute.REGISTER) {
        viewModelScope.launch {
            refreshEntitlements()
            if (role.value == UserRole.PARENT && route.value == AppRoute.PARENT_HOME) {
                loadParentHome()
            }
        }
        syncAndroidPushRegistration()
    }
    if (role.value == UserRole.CHILD) {
        refreshSleepGateOnRouteChange()
        startScreenTimeBanner()
        startScreenTimeSyncServiceIfPossible()
        viewModelScope.launch { synchronizeChildUsageOnPageChange() }
        syncChildPresenceRoute()
    }
}

fun AppViewModel.handleAppBackgrounded() {
    markMathWordProblemBackground()
    stopPresence("background")
    screenTimeBannerSessionStarted = false
    screenTimeJob?.cancel()
    screenTimeJob = null
    screenTimeBannerVisible.value = false
    // Clearing the key makes the next foreground run a fresh page sync.
    childPageSyncKey = null
}

fun AppViewModel.startScreenTimeBanner() {
    // The flag limits the banner to one start per foreground session.
    if (screenTimeBannerSessionStarted) return
    screenTimeBannerSessionStarted = true
    screenTimeAuthorized.value = isUsageAccessGranted()
    screenTimeBannerVisible.value = !screenTimeAuthorized.value
    screenTimeJob?.cancel()
    screenTimeJob = viewModelScope.launch {
        delay(15_000)
        screenTimeBannerVisible.value = false
    }
}

fun AppViewModel.collectUsageIfNeeded(force: Boolean = false) {
    if (role.value != UserRole.CHILD) return
    viewModelScope.launch {
        val result = AndroidScreenTimeSync.sync(
            getApplication(),
            api,
            force
        )
        screenTimeAuthorized.value = result.authorized
        // Shown usage is replaced only when the snapshot was uploaded.
        screenTimeSynced.value = result.authorized && result.completed
        result.snapshot?.takeIf { result.uploaded }?.let { snapshot ->
            screenTime.value = DeviceUsageRemote(
                reportCount = 1,
                totalActivitySeconds = snapshot.applications.sumOf { it.activitySeconds },
                timezone = TimeZone.getDefault().id,
                lastCollectedAt = Date().toString(),
                applications = snapshot.applications
            )
        }
    }
}

/**
 * Each digest byte becomes two lowercase hex digits, which gives 64 characters.
 */
fun AppViewModel.sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }


fun AppViewModel.clearDebug() {
    debugEvents.value = emptyList()
}
