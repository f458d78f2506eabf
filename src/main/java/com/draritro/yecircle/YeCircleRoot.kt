package com.draritro.yecircle

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * These routes are drawn alone, with neither the pad shell nor the bottom bar.
 */
private val bareRoutes = setOf(AppRoute.LOGIN, AppRoute.REGISTER, AppRoute.PASSWORD_RESET, AppRoute.CHILD_SETUP)
/**
 * These routes show no phone bottom bar: the bare routes plus task execution and task plan.
 */
private val routesWithoutBar = bareRoutes + setOf(AppRoute.TASK_EXECUTION, AppRoute.TASK_PLAN)

/**
 * The app's whole window: the route's page (in the pad shell, or with the floating bottom bar on a
 * phone), the banners, the toast, the child's sleep gate, the update dialogs and the splash.
 */
@Composable
fun YeCircleRoot(app: AppViewModel) {
    val route = app.route.value
    val isChild = app.role.value == UserRole.CHILD
    // With no activity in composition, the layout counts as a phone.
    val isPad = LocalActivity.current?.isV4Pad() == true
    // This runs again on every route change, so each route entered is checked against the session.
    LaunchedEffect(route) { app.enforceAuthenticatedRoute() }
    // Composed on every route, but it asks for the permission at most once, as shown below.
    NotificationPermissionPrompt(app)
    // Back is left to the system on login and on the two home routes, so it leaves the app there.
    BackHandler(enabled = route !in setOf(AppRoute.LOGIN, AppRoute.PARENT_HOME, AppRoute.CHILD_TASKS)) { app.goBack() }
    Box(Modifier.fillMaxSize().background(YeBackground)) {
        // The banners sit above the page, which starts below them; the status bar's inset is
        // taken by the banners' column.
        val top = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.windowInsetsPadding(top)) {
                when {
                    // The offline banner takes priority. The unreachable banner shows only when
                    // online and not on the login route.
                    !app.networkOnline.value -> Banner("网络未连接，请检查网络后重试", yeDanger)
                    !app.v4ServiceReachable.value && route != AppRoute.LOGIN -> Banner("暂时无法连接 V4 服务", yeGold)
                }
                if (isChild && app.screenTimeBannerVisible.value) {
                    // A null activity means the banner tap opens nothing.
                    val context = LocalActivity.current
                    Banner("请开启“使用情况访问”权限，以便同步使用时长", yeBrandDeep) {
                        // runCatching keeps a missing settings screen from crashing the app on
                        // tap.
                        runCatching { context?.startActivity(app.screenTimeSupportIntent()) }
                    }
                }
            }
            // consumeWindowInsets(top) stops the page from padding the status bar a second time
            // below the banners.
            Box(Modifier.weight(1f).consumeWindowInsets(top)) {
                when {
                    route in bareRoutes -> YeCircleRouteContent(app)
                    isPad -> PadRootShell(app) { YeCircleRouteContent(app) }
                    else -> {
                        YeCircleRouteContent(app)
                        // With no session, for example right after logout, the bar is hidden.
                        if (route !in routesWithoutBar && app.api.hasSession) {
                            PhoneBottomBar(app, Modifier.align(Alignment.BottomCenter))
                        }
                    }
                }
            }
        }
        if (app.loading.value) {
            // The loading bar is drawn over the banners, padded by the safe insets to sit below
            // the status bar.
            LinearProgressIndicator(Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.safeDrawing).fillMaxWidth(), color = yeBrandDeep)
        }
        app.toast.value?.let { message ->
            Text(
                message,
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 110.dp, start = 24.dp, end = 24.dp)
                    .background(YeInk, RoundedCornerShape(50))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            )
        }
        // Later children draw on top: the sleep gate only for a child role, then the update
        // dialogs, then the splash over everything.
        app.sleepGate.value?.takeIf { isChild }?.let { SleepGate(app, it) }
        AppUpdateDialogs(app)
        if (app.startupSplashVisible.value) StartupSplash(app)
    }
}

@Composable
private fun Banner(text: String, color: Color, onClick: (() -> Unit)? = null) {
    Text(
        text,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(color)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/** Back goes to the page that the current one was opened from. */
private fun AppViewModel.goBack() {
    // Any route not listed here goes back to the parent home.
    when (route.value) {
        AppRoute.REGISTER, AppRoute.PASSWORD_RESET -> route.value = AppRoute.LOGIN
        AppRoute.TASK_EXECUTION -> openChildTabFromBottom(AppRoute.CHILD_TASKS)
        // A new plan with no editing plan came from the catalog. An edited plan returns to the
        // tasks tab.
        AppRoute.TASK_PLAN -> if (editingTaskPlan.value == null) route.value = AppRoute.TASK_CATALOG else openChildTab(WorkspaceTab.TASKS)
        AppRoute.TASK_CATALOG -> openChildTab(WorkspaceTab.TASKS)
        AppRoute.PARENT_CAREER_TASK_RECORDS -> closeCareerTaskRecords()
        AppRoute.USER_SUGGESTION_DETAIL -> openUserSuggestions()
        AppRoute.USER_SUGGESTIONS -> closeUserSuggestions()
        AppRoute.ABOUT_UPDATE -> closeAboutUpdate()
        AppRoute.PARENT_ACCOUNT_MANAGEMENT, AppRoute.PARENT_PUSH_SETTINGS, AppRoute.PARENT_WISHES,
        AppRoute.VIP_PURCHASE -> openParentProfile()
        // The permissions page is shared, so back depends on the role.
        AppRoute.PHONE_PERMISSIONS -> if (role.value == UserRole.CHILD) openChildProfile() else openParentProfile()
        AppRoute.CHILD_DATA, AppRoute.CHILD_WISH, AppRoute.CHILD_PROFILE -> openChildTabFromBottom(AppRoute.CHILD_TASKS)
        // Back from child setup logs out.
        AppRoute.CHILD_SETUP -> logout()
        else -> openParent()
    }
}

@Composable
private fun PhoneBottomBar(app: AppViewModel, modifier: Modifier) {
    val route = app.route.value
    // Rebuilt on every recomposition: an item's selected flag is fixed when it is made.
    val items = if (app.role.value == UserRole.PARENT) {
        buildList {
            add(BottomNavigationItem("家", "首页", route == AppRoute.PARENT_HOME) { app.openParent() })
            // The space item shows only when a child is selected, that is, when the selected
            // child's id is above 0.
            if (app.selectedChild.value.id > 0) {
                add(BottomNavigationItem("空", "空间", route in setOf(AppRoute.CHILD_WORKSPACE, AppRoute.TASK_CATALOG, AppRoute.TASK_PLAN, AppRoute.PARENT_CAREER_TASK_RECORDS)) {
                    app.openChildTab(WorkspaceTab.TODAY)
                })
            }
            val unread = app.parentUnreadMessageCount.value
            // The unread count is shown in the title only when it is above 0.
            add(BottomNavigationItem("信", if (unread > 0) "消息 $unread" else "消息", route == AppRoute.PARENT_MESSAGES) { app.openParentMessages() })
            add(BottomNavigationItem("我", "我的", route in setOf(AppRoute.PARENT_PROFILE, AppRoute.PARENT_ACCOUNT_MANAGEMENT, AppRoute.PARENT_PUSH_SETTINGS, AppRoute.USER_SUGGESTIONS, AppRoute.USER_SUGGESTION_DETAIL, AppRoute.ABOUT_UPDATE)) {
                app.openParentProfile()
            })
        }
    } else {
        listOf(
            BottomNavigationItem("数", "数据", route == AppRoute.CHILD_DATA) { app.openChildTabFromBottom(AppRoute.CHILD_DATA) },
            BottomNavigationItem("任", "任务", route == AppRoute.CHILD_TASKS || route == AppRoute.TASK_EXECUTION) { app.openChildTabFromBottom(AppRoute.CHILD_TASKS) },
            BottomNavigationItem("愿", "愿望", route == AppRoute.CHILD_WISH) { app.openChildTabFromBottom(AppRoute.CHILD_WISH) },
            BottomNavigationItem("我", "我的", route in setOf(AppRoute.CHILD_PROFILE, AppRoute.PHONE_PERMISSIONS, AppRoute.ABOUT_UPDATE)) { app.openChildProfile() }
        )
    }
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .fillMaxWidth()
            .background(YeBrandDark, RoundedCornerShape(26.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        items.forEach { item ->
            Column(
                Modifier
                    .weight(1f)
                    .background(if (item.selected) YeLayer else Color.Transparent, RoundedCornerShape(18.dp))
                    .clickable(onClick = item.onClick)
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(item.icon, color = if (item.selected) YeBrandDeep else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(item.title, color = if (item.selected) YeInk else yeDarkMuted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun NotificationPermissionPrompt(app: AppViewModel) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        app.markNotificationPermissionPrompted()
    }
    // The prompt only appears on API 33 and up, where POST_NOTIFICATIONS is a runtime permission,
    // for a signed-in parent who was never asked, off the login route.
    val shouldAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.role.value == UserRole.PARENT && app.api.hasSession &&
        !app.notificationPermissionPrompted.value && app.route.value != AppRoute.LOGIN
    LaunchedEffect(shouldAsk) {
        if (shouldAsk) {
            // The prompt is marked as shown before launching, so a recomposition or a dismissed
            // dialog never asks again. The result callback marks it too.
            app.markNotificationPermissionPrompted()
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Left-pads to two characters. For example, 7 gives "07", while 123 stays "123".
 */
fun twoDigit(value: Int): String = value.toString().padStart(2, '0')

@Composable
private fun SleepGate(app: AppViewModel, gate: ChildSleepSnapshot) {
    // Keyed on gate, so a new snapshot restarts the countdown from its remainingSeconds.
    var remaining by remember(gate) { mutableIntStateOf(gate.remainingSeconds) }
    LaunchedEffect(gate) {
        // Counts down once per second. At 0 it asks for a fresh gate instead of closing itself.
        while (remaining > 0) {
            delay(1_000)
            remaining -= 1
        }
        app.refreshSleepGateOnRouteChange()
    }
    Column(
        Modifier.fillMaxSize().background(YeBrandDark).clickable(enabled = false) {}.padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("休息时间", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("作息 ${gate.period.displayLabel}", color = yeDarkMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        Row(Modifier.padding(vertical = 26.dp), verticalAlignment = Alignment.CenterVertically) {
            // Splits the remaining seconds into hours, minutes and seconds. For example, 3725 s
            // gives 1, 2 and 5.
            listOf(remaining / 3600, (remaining % 3600) / 60, remaining % 60).forEachIndexed { index, part ->
                if (index > 0) Text(":", color = yeDarkMuted, fontSize = 40.sp)
                Box(Modifier.width(72.dp).height(72.dp).background(yeDarkLayer, RoundedCornerShape(14.dp)).padding(vertical = 8.dp)) {
                    AnimatedContent(targetState = part, label = "sleep-digit", content = MainActivityContent.sleepDigit)
                }
            }
        }
        Text("${gate.wakeAtLocal} 后可以继续使用", color = yeDarkMuted, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        // The gate leaves a way out through the parent entry.
        SoftButton("家长入口") { app.openParent() }
    }
}

@Composable
private fun StartupSplash(app: AppViewModel) {
    Box(Modifier.fillMaxSize().background(YeBrandDark).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
        val image = app.startupAdImage.value
        // The ad image shows when one is loaded. Otherwise the brand mark shows.
        if (image != null) {
            Image(image, contentDescription = app.startupAdTitle.value, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            if (app.startupAdTitle.value.isNotBlank()) {
                Text(app.startupAdTitle.value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(48.dp))
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(84.dp).background(YeBrandDeep, RoundedCornerShape(26.dp)), contentAlignment = Alignment.Center) {
                    Text("叶", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                }
                Text("叶小圈成长计划", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            }
        }
    }
}

@Composable
private fun AppUpdateDialogs(app: AppViewModel) {
    val texts = MainActivityContent
    when (val state = app.appUpdateState.value) {
        is AppUpdateState.Available -> AlertDialog(
            onDismissRequest = { app.skipAppUpdateForToday() },
            title = texts.updateAvailableTitle,
            text = { Text("${state.info.versionName}\n${state.info.releaseNotes}".trim(), color = yeMuted) },
            confirmButton = { TextButton(onClick = { app.downloadAndInstallAppUpdate() }, content = texts.updateNowLabel) },
            dismissButton = { TextButton(onClick = { app.skipAppUpdateForToday() }, content = texts.skipTodayLabel) }
        )
        is AppUpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            title = texts.downloadingTitle,
            text = { Text("${state.progressPercent}%", color = yeMuted) },
            confirmButton = texts.downloadingNoButton
        )
        is AppUpdateState.PermissionRequired -> AlertDialog(
            onDismissRequest = { app.skipAppUpdateForToday() },
            title = texts.installPermissionTitle,
            text = texts.installPermissionText,
            confirmButton = { TextButton(onClick = { app.openAppInstallSettings() }, content = texts.openSettingsLabel) },
            dismissButton = { TextButton(onClick = { app.skipAppUpdateForToday() }, content = texts.permissionSkipTodayLabel) }
        )
        is AppUpdateState.Installing -> AlertDialog(
            onDismissRequest = { app.skipAppUpdateForToday() },
            title = texts.installingTitle,
            text = texts.installingText,
            confirmButton = texts.installingNoButton
        )
        is AppUpdateState.Failed -> AlertDialog(
            onDismissRequest = { app.skipAppUpdateForToday() },
            title = texts.updateFailedTitle,
            text = { Text(state.message, color = yeMuted) },
            confirmButton = { TextButton(onClick = { app.downloadAndInstallAppUpdate() }, content = texts.retryLabel) },
            dismissButton = { TextButton(onClick = { app.skipAppUpdateForToday() }, content = texts.failedSkipTodayLabel) }
        )
        AppUpdateState.Idle -> Unit
    }
}

@Composable
fun LoginScreen(app: AppViewModel) {
    // Any method other than "password" is treated as phone login.
    val phone = app.loginMethod.value != "password"
    // The code lives only on this screen, not in the login draft. rememberSaveable keeps it across
    // rotation.
    var code by rememberSaveable { mutableStateOf("") }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(36.dp))
        PageHeader("叶小圈成长计划", "SIGN IN", "叶")
        YeCard {
            SegmentRow(listOf("手机验证码", "账号密码"), if (phone) 0 else 1) { index ->
                app.loginMethod.value = if (index == 0) "phone" else "password"
                // The method choice is saved in the login draft along with the fields.
                app.rememberLoginDraft()
            }
            if (phone) {
                FullWidthTextField(app.loginMobile.value, { app.loginMobile.value = it; app.rememberLoginDraft() }, "手机号", keyboardType = KeyboardType.Phone)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FullWidthTextField(code, { code = it }, "6 位验证码", Modifier.weight(1f), KeyboardType.Number)
                    Spacer(Modifier.width(8.dp))
                    val remaining = app.smsRemaining.value
                    // Shows the seconds left while smsRemaining is above 0.
                    SoftButton(if (remaining > 0) "${remaining}s" else "发送验证码") { app.sendSms(app.loginMobile.value, "login") }
                }
                OliveButton("登录", Modifier.fillMaxWidth().padding(top = 8.dp), loading = app.loading.value) {
                    app.smsLogin(app.loginMobile.value, code)
                }
            } else {
                FullWidthTextField(app.loginAccount.value, { app.loginAccount.value = it; app.rememberLoginDraft() }, "账号")
                FullWidthTextField(app.loginPassword.value, { app.loginPassword.value = it; app.rememberLoginDraft() }, "密码", keyboardType = KeyboardType.Password)
                OliveButton("登录", Modifier.fillMaxWidth().padding(top = 8.dp), loading = app.loading.value) {
                    app.login(app.loginAccount.value, app.loginPassword.value)
                }
            }
            GhostButton("注册新账号", Modifier.fillMaxWidth().padding(top = 6.dp), enabled = !app.loading.value) {
                // The current method, account and mobile are handed over, so registration starts
                // from what was typed.
                app.beginRegister(app.loginMethod.value, app.loginAccount.value, app.loginMobile.value)
            }
            TextButton(onClick = { app.openPasswordReset() }, content = MainActivityContent.forgotPasswordLabel)
            TextButton(onClick = { app.clearSavedLoginCredentials() }, content = MainActivityContent.clearSavedLoginLabel)
        }
        if (!app.networkOnline.value) Text("网络未连接", color = yeDanger, fontSize = 12.sp)
        ServerPickerCard(app)
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
fun RegisterScreen(app: AppViewModel) {
    val step = app.registerStep.value
    val phone = app.loginMethod.value != "password"
    // Prefilled from the pending_account and pending_mobile preferences.
    var account by rememberSaveable { mutableStateOf(app.prefs.getString("pending_account", "") ?: "") }
    var mobile by rememberSaveable { mutableStateOf(app.prefs.getString("pending_mobile", "") ?: "") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(24.dp))
        PageHeader("注册账号", "REGISTER", "注", onBack = { app.route.value = AppRoute.LOGIN })
        // Step 1 picks the role, step 2 takes the credentials, and any other step shows
        // completion.
        when (step) {
            1 -> YeCard {
                Text("请选择身份", color = yeInk, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                OliveButton("我是家长", Modifier.fillMaxWidth()) { app.registerRole.value = UserRole.PARENT; app.registerStep.value = 2 }
                SoftButton("我是孩子", Modifier.fillMaxWidth().padding(top = 8.dp)) { app.registerRole.value = UserRole.CHILD; app.registerStep.value = 2 }
            }
            2 -> YeCard {
                Text(if (app.registerRole.value == UserRole.CHILD) "孩子账号" else "家长账号", color = yeBrandDeep, fontWeight = FontWeight.Bold)
                // Unlike on the login screen, changing the method here is not saved to the draft.
                SegmentRow(listOf("手机号", "账号密码"), if (phone) 0 else 1) { app.loginMethod.value = if (it == 0) "phone" else "password" }
                if (phone) {
                    FullWidthTextField(mobile, { mobile = it }, "手机号", keyboardType = KeyboardType.Phone)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FullWidthTextField(code, { code = it }, "6 位验证码", Modifier.weight(1f), KeyboardType.Number)
                        Spacer(Modifier.width(8.dp))
                        val remaining = app.smsRemaining.value
                        SoftButton(if (remaining > 0) "${remaining}s" else "发送验证码") { app.sendSms(mobile, "register") }
                    }
                } else {
                    FullWidthTextField(account, { account = it }, "账号")
                }
                FullWidthTextField(password, { password = it }, "密码（至少 6 位）", keyboardType = KeyboardType.Password)
                FullWidthTextField(confirm, { confirm = it }, "确认密码", keyboardType = KeyboardType.Password)
                OliveButton("注册", Modifier.fillMaxWidth().padding(top = 8.dp), loading = app.loading.value) {
                    // Both account and mobile are passed, whichever method is chosen.
                    app.register(account, mobile, code, password, confirm)
                }
            }
            else -> YeCard {
                Text("注册完成", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("欢迎加入叶小圈成长计划。", color = yeMuted, modifier = Modifier.padding(vertical = 8.dp))
                OliveButton("继续", Modifier.fillMaxWidth()) { app.completeRegister() }
            }
        }
    }
}

@Composable
fun PasswordResetScreen(app: AppViewModel) {
    // The reset fields live only on this screen, kept across rotation by rememberSaveable.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(24.dp))
        PageHeader("找回密码", "PASSWORD RESET", "钥", onBack = { app.route.value = AppRoute.LOGIN })
        YeCard {
            FullWidthTextField(email, { email = it }, "绑定的邮箱", keyboardType = KeyboardType.Email)
            SoftButton("发送验证码", Modifier.fillMaxWidth()) { app.requestPasswordReset(email) }
            FullWidthTextField(code, { code = it }, "6 位邮箱验证码", keyboardType = KeyboardType.Number)
            FullWidthTextField(password, { password = it }, "新密码", keyboardType = KeyboardType.Password)
            FullWidthTextField(confirm, { confirm = it }, "确认新密码", keyboardType = KeyboardType.Password)
            OliveButton("重置密码", Modifier.fillMaxWidth().padding(top = 8.dp)) { app.resetPassword(email, code, password, confirm) }
        }
    }
}
