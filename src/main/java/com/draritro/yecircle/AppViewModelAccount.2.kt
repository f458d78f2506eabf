package com.draritro.yecircle

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

fun AppViewModel.downloadAndInstallAppUpdate() {
    // Retrying is allowed only from Available or Failed, so a second tap while Downloading or
    // Installing does nothing.
    val info = when (val state = appUpdateState.value) {
        is AppUpdateState.Available -> state.info
        is AppUpdateState.Failed -> state.info
        else -> null
    } ?: return
    if (!networkOnline.value) {
        appUpdateState.value = AppUpdateState.Failed(info, "当前没有网络连接，请连接网络后重试")
        return
    }
    appUpdateState.value = AppUpdateState.Downloading(info, 0)
    viewModelScope.launch {
        try {
            val file = AppUpdateClient.download(getApplication<Application>(), info) { progress ->
                appUpdateState.value = AppUpdateState.Downloading(info, progress)
            }
            // Kept so the install can resume after the user grants the unknown-sources permission
            // in system settings.
            pendingAppUpdateFile = file
            if (!canInstallApk()) {
                appUpdateState.value = AppUpdateState.PermissionRequired(info)
                // Leaves the state at PermissionRequired; the installer does not start here, only
                // the settings screen opens.
                openAppInstallSettings()
            } else {
                launchAppInstaller(info, file)
            }
        } catch (error: CancellationException) {
            // Rethrow cancellation so the coroutine stops when the scope is cancelled; the generic
            // catch below would otherwise turn it into a Failed state.
            throw error
        } catch (_: Exception) {
            appUpdateState.value = AppUpdateState.Failed(info, "更新下载失败，请稍后重试")
        }
    }
}

fun AppViewModel.openAppInstallSettings() {
    val application = getApplication<Application>()
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
    // context, not from an activity.
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${application.packageName}")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // A missing settings screen or a start failure is ignored; the state stays PermissionRequired.
    runCatching { application.startActivity(intent) }
}

fun AppViewModel.canInstallApk(): Boolean {
    return getApplication<Application>().packageManager.canRequestPackageInstalls()
}

fun AppViewModel.launchAppInstaller(info: AppUpdateInfo, file: File) {
    val application = getApplication<Application>()
    // The file can vanish between download and install, for example after a permission detour, so
    // the stale reference is dropped.
    if (!file.isFile) {
        appUpdateState.value = AppUpdateState.Failed(info, "更新包不存在，请重新下载")
        pendingAppUpdateFile = null
        return
    }
    try {
        application.startActivity(AppUpdateClient.installIntent(application, file))
        appUpdateState.value = AppUpdateState.Installing(info)
    } catch (_: Exception) {
        appUpdateState.value = AppUpdateState.Failed(info, "无法打开系统安装器，请稍后重试")
    }
}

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
        // Runs even when the request throws, so startup never waits forever on an unresolved
        // session.
        startupSessionResolved = true
    }
}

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
            // The account is trimmed for the request but the password is sent unchanged, so
            // surrounding spaces in it count.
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
