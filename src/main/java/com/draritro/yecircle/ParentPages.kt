package com.draritro.yecircle

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Fixed timezone choices. The picker appends the device zone and drops duplicates, so a device
 * already in Asia/Shanghai still shows six entries.
 */
private val parentTimezones = listOf("Asia/Shanghai", "America/Chicago", "America/New_York", "America/Los_Angeles", "Europe/London", "Asia/Tokyo")

@Composable
private fun SettingRow(title: String, detail: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = yeInk, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // A blank detail is left out, so the row shows only its title.
            if (detail.isNotBlank()) Text(detail, color = yeMuted, fontSize = 12.sp)
        }
        Text("›", color = yeMuted, fontSize = 20.sp)
    }
}

/** The two dialogs that edit the parent's name and timezone, shared by profile and account pages. */
@Composable
private fun ParentProfileDialogs(app: AppViewModel, editName: Boolean, pickZone: Boolean, accountPage: Boolean, onClose: () -> Unit) {
    val texts = ParentScreensContent
    // Keyed on editName, so the field is read again from userName each time the dialog opens and
    // typed text from a cancelled edit is dropped.
    var name by remember(editName) { mutableStateOf(app.userName.value) }
    if (editName) {
        // Save trims the name and resends the current timezone, because updateParentProfile takes
        // both.
        AlertDialog(
            onDismissRequest = onClose,
            title = if (accountPage) texts.accountNameTitle else texts.profileNameTitle,
            text = { FullWidthTextField(name, { name = it }, "家长姓名") },
            confirmButton = { TextButton(onClick = { app.updateParentProfile(name.trim(), app.timezone.value); onClose() }, content = if (accountPage) texts.accountSaveLabel else texts.profileSaveLabel) },
            dismissButton = { TextButton(onClick = onClose, content = if (accountPage) texts.accountCancelLabel else texts.profileCancelLabel) }
        )
    }
    // Tapping a zone saves at once and keeps the current name; "取消" only closes.
    if (pickZone) {
        AlertDialog(
            onDismissRequest = onClose,
            title = if (accountPage) texts.accountZoneTitle else texts.profileZoneTitle,
            text = {
                Column {
                    (parentTimezones + TimeZone.getDefault().id).distinct().forEach { zone ->
                        Text(zone, color = if (zone == app.timezone.value) yeBrandDeep else yeInk,
                            modifier = Modifier.fillMaxWidth().clickable { app.updateParentProfile(app.userName.value, zone); onClose() }.padding(vertical = 9.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = onClose) { Text("取消") } }
        )
    }
}

@Composable
fun ParentHomeScreen(app: AppViewModel) {
    // Holds the child waiting for confirmation; null means no unbind dialog.
    var unbinding by remember { mutableStateOf<ChildProfile?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.loadParentHome() }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("家长总览", "PARENT HOME", "家", app.currentTime(), onParentClick = { app.openParentProfile() })
        val quota = app.childBindingQuota.value
        YeCard {
            Text("你好，${app.userName.value.ifBlank { "家长" }}", color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Unlimited quotas show 无限; otherwise a null slot count shows 0.
            Text("${quota.label} · 剩余名额 ${if (quota.unlimited) "无限" else quota.remainingChildSlots ?: 0}", color = yeMuted, fontSize = 12.sp)
            Text(if (app.vipIsActive) "VIP 有效期至 ${app.vipExpiryLabel}" else "普通账户", color = yeBrandDeep, fontSize = 12.sp)
            Row(Modifier.padding(top = 10.dp)) {
                // The count appears only when above zero; trim then drops the trailing space and
                // leaves "消息".
                SoftButton("消息 ${app.parentUnreadMessageCount.value.takeIf { it > 0 } ?: ""}".trim(), Modifier.weight(1f)) { app.openParentMessages() }
                Spacer(Modifier.width(8.dp))
                SoftButton("愿望", Modifier.weight(1f)) { app.openParentWishes() }
                Spacer(Modifier.width(8.dp))
                SoftButton("VIP", Modifier.weight(1f)) { app.openVipPurchase() }
            }
        }
        SectionTitle("CHILDREN", "孩子", "${app.children.value.size} 位")
        if (app.children.value.isEmpty()) EmptyCard("还没有绑定孩子。")
        app.children.value.forEachIndexed { index, child ->
            YeCard(Modifier.clickable { app.selectedChild.value = child; app.openChildTab(WorkspaceTab.TODAY) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CareerIconBadge(child.initial)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(child.name, color = yeInk, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text("${child.grade.takeIf { it.isNotBlank() }?.let { "$it · " }.orEmpty()}${child.relationLabel} · ${if (child.presenceOnline) "在线 ${child.presencePlatform} ${child.presencePage}" else "离线"}", color = yeMuted, fontSize = 12.sp)
                    }
                    // Swaps the child with the one above. With [A, B, C], tapping C at index 2
                    // gives [A, C, B]. The first row has no button.
                    if (index > 0) TextButton(onClick = { app.moveChild(app.children.value.toMutableList().apply { add(index - 1, removeAt(index)) }) }) { Text("上移", color = yeBrandDeep) }
                }
                Text("今日 ${child.today.completed}/${child.today.total} · 完成率 ${child.today.rate}% · 得分 ${child.today.points}", color = yeInk, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                Text("积分 ${AccountSnapshot.number(child.accounts.points)} · 储蓄 ${AccountSnapshot.number(child.accounts.savings)} · 作息 ${child.sleepPeriod.displayLabel}", color = yeMuted, fontSize = 12.sp)
                TextButton(onClick = { unbinding = child }) { Text("解除绑定", color = yeDanger) }
            }
        }
        OliveButton("添加孩子", Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // A null slot count is treated as 1 and opens the add screen. Zero or fewer, without
            // unlimited, opens VIP purchase instead.
            if ((quota.remainingChildSlots ?: 1) <= 0 && !quota.unlimited) app.openVipPurchase() else app.route.value = AppRoute.ADD_CHILD
        }
        GhostButton("刷新", Modifier.fillMaxWidth()) { scope.launch { app.loadParentHome() } }
        Spacer(Modifier.height(112.dp))
    }
    unbinding?.let { child ->
        ConfirmDialog("解除绑定？", "解除后将不再看到${child.name}的任务与数据。", { unbinding = null }) {
            // The dialog is cleared before the unbind call, so it closes whatever the call
            // returns.
            unbinding = null
            app.unbindChild(child)
        }
    }
}

@Composable
fun AddChildScreen(app: AppViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val quota = app.childBindingQuota.value
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("添加孩子", "ADD CHILD", "加", onBack = { app.openParent() })
        YeCard {
            // Here a null slot count reads as 无限.
            Text("${quota.label} · 剩余名额 ${quota.remainingChildSlots ?: "无限"}", color = yeMuted, fontSize = 12.sp)
            FullWidthTextField(name, { name = it }, "孩子姓名")
            FullWidthTextField(code, { code = it }, "孩子端显示的绑定码")
            OliveButton("绑定", Modifier.fillMaxWidth().padding(top = 8.dp)) { app.bindChild(name, code) }
            GhostButton("升级 VIP 获得更多名额", Modifier.fillMaxWidth()) { app.openVipPurchase() }
        }
    }
}

@Composable
fun ParentProfileScreen(app: AppViewModel) {
    var editName by remember { mutableStateOf(false) }
    var pickZone by remember { mutableStateOf(false) }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("账号管理", "PROFILE", "我", app.currentTime())
        YeCard {
            Text(app.userName.value.ifBlank { "家长" }, color = yeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("${app.accountEmail.value.ifBlank { "未绑定邮箱" }}${if (app.emailVerified.value) " · 已验证" else ""}", color = yeMuted, fontSize = 12.sp)
            Text("时区 ${app.timezone.value} · ${app.vipStatus.value.sourceLabel} ${app.vipExpiryLabel.orEmpty()}", color = yeMuted, fontSize = 12.sp)
            Text("AI 次数 ${app.aiQuota.value.remainingToday}/${app.aiQuota.value.dailyLimit} · 版本 ${BuildConfig.VERSION_NAME}", color = yeMuted, fontSize = 12.sp)
        }
        YeCard {
            SettingRow("修改姓名") { editName = true }
            SettingRow("选择时区", app.timezone.value) { pickZone = true }
            SettingRow("账号与安全") { app.openParentAccountManagement() }
            SettingRow("提醒设置") { app.openParentPushSettings() }
            SettingRow("消息列表") { app.openParentMessages() }
            SettingRow("用户建议") { app.openUserSuggestions() }
            SettingRow("愿望库") { app.openParentWishes() }
            SettingRow("VIP 会员") { app.openVipPurchase() }
            SettingRow("手机权限") { app.openPhonePermissions() }
            SettingRow("关于与更新") { app.openAboutUpdate() }
            SettingRow("切换到孩子模式", "本机作为孩子使用") { app.openChildProfile() }
        }
        GhostButton("退出登录", Modifier.fillMaxWidth()) { app.logout() }
        Spacer(Modifier.height(112.dp))
    }
    // Closing either dialog resets both flags.
    ParentProfileDialogs(app, editName, pickZone, accountPage = false) { editName = false; pickZone = false }
}

@Composable
fun ParentAccountManagementScreen(app: AppViewModel) {
    var editName by remember { mutableStateOf(false) }
    var pickZone by remember { mutableStateOf(false) }
    // Seeded once from the account email. rememberSaveable keeps edits across recreation, and
    // later account changes do not overwrite them.
    var email by rememberSaveable { mutableStateOf(app.accountEmail.value) }
    var code by rememberSaveable { mutableStateOf("") }
    var current by rememberSaveable { mutableStateOf("") }
    var next by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Saveable so the open deletion form and its password survive recreation.
    var deleting by rememberSaveable { mutableStateOf(false) }
    var deletePassword by rememberSaveable { mutableStateOf("") }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("账号与安全", "ACCOUNT", "安", onBack = { app.openParentProfile() })
        YeCard {
            SettingRow("姓名", app.userName.value) { editName = true }
            SettingRow("时区", app.timezone.value) { pickZone = true }
        }
        SectionTitle("EMAIL", "邮箱验证", if (app.emailVerified.value) "已验证" else "未验证")
        YeCard {
            FullWidthTextField(email, { email = it }, "邮箱", keyboardType = KeyboardType.Email)
            TextButton(onClick = { app.sendEmailVerification(email) }, content = ParentScreensContent.sendEmailLabel)
            FullWidthTextField(code, { code = it }, "6 位邮箱验证码", keyboardType = KeyboardType.Number)
            OliveButton("验证邮箱", Modifier.fillMaxWidth()) { app.verifyEmail(email, code) }
        }
        SectionTitle("PASSWORD", "修改密码")
        YeCard {
            FullWidthTextField(current, { current = it }, "当前密码", keyboardType = KeyboardType.Password)
            FullWidthTextField(next, { next = it }, "新密码", keyboardType = KeyboardType.Password)
            FullWidthTextField(confirm, { confirm = it }, "确认新密码", keyboardType = KeyboardType.Password)
            OliveButton("修改密码", Modifier.fillMaxWidth()) { app.changePassword(current, next, confirm) }
        }
        SectionTitle("DELETE", "注销账户")
        YeCard {
            if (!deleting) {
                TextButton(onClick = { deleting = true }, content = ParentScreensContent.startDeletionLabel)
            } else {
                Text("注销后账号和数据将被删除，且无法恢复。", color = yeDanger, fontSize = 13.sp)
                FullWidthTextField(deletePassword, { deletePassword = it }, "当前密码", keyboardType = KeyboardType.Password)
                OliveButton("确认注销", Modifier.fillMaxWidth()) { app.deleteAccount(deletePassword) }
                TextButton(onClick = { deleting = false }, content = ParentScreensContent.cancelDeletionLabel)
            }
        }
        Spacer(Modifier.height(112.dp))
    }
    ParentProfileDialogs(app, editName, pickZone, accountPage = true) { editName = false; pickZone = false }
}

@Composable
fun ParentPushSettingsScreen(app: AppViewModel) {
    // Keyed on the server value, so a fresh load replaces toggles that have not been saved yet.
    var values by remember(app.pushPreferences.value) { mutableStateOf(app.pushPreferences.value) }
    val context = LocalContext.current
    var granted by remember {
        // Before Android 13 there is no runtime notification permission, so it counts as granted.
        mutableStateOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
    // The prompt is marked as shown whether the user grants or denies.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        app.markNotificationPermissionPrompted()
    }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("提醒设置", "PUSH SETTINGS", "铃", onBack = { app.openParentProfile() })
        if (!granted) {
            YeCard {
                Text("系统通知权限未开启", color = yeDanger, fontWeight = FontWeight.Bold)
                SoftButton("开启通知权限", Modifier.fillMaxWidth()) { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
        }
        YeCard {
            if (app.pushPreferencesLoading.value) Text("正在加载…", color = yeMuted, fontSize = 12.sp)
            parentPushPreferenceDefinitions.forEach { definition ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(definition.title, color = yeInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(definition.detail, color = yeMuted, fontSize = 12.sp)
                    }
                    Switch(
                        checked = values.enabled(definition.key),
                        onCheckedChange = { values = values.withValue(definition.key, it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = yeBrandDeep)
                    )
                }
            }
        }
        // Toggles stay local until this button sends them.
        OliveButton("保存提醒设置", Modifier.fillMaxWidth(), loading = app.pushPreferencesSaving.value) { app.savePushPreferences(values.values) }
        Spacer(Modifier.height(112.dp))
    }
}

@Composable
fun ParentMessagesScreen(app: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Opening the screen marks messages read, and so does every refresh.
    LaunchedEffect(Unit) { app.loadParentMessages(markRead = true) }
    // TimeZone.getTimeZone returns GMT for an unknown id, so a bad stored zone still formats.
    val zone = TimeZone.getTimeZone(app.timezone.value)
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("消息列表", "MESSAGES", "信", onBack = { app.openParent() })
        Row {
            SoftButton("刷新", Modifier.weight(1f)) { scope.launch { app.loadParentMessages(markRead = true) } }
            Spacer(Modifier.width(8.dp))
            SoftButton("提醒设置", Modifier.weight(1f)) { app.openParentPushSettings() }
        }
        if (app.parentMessagesLoading.value) Text("正在加载…", color = yeMuted, fontSize = 12.sp)
        // Shown only after loading ends, so "no messages" does not appear while a load is running.
        if (app.parentMessages.value.isEmpty() && !app.parentMessagesLoading.value) {
            YeCard(content = ParentScreensContent.noMessagesContent)
        }
        app.parentMessages.value.forEach { message ->
            YeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot appears only for unread messages.
                    if (!message.isRead) Box(Modifier.size(8.dp).background(yeDanger, CircleShape))
                    Text(message.eventLabel, color = yeBrandDeep, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp).background(yeLayer, RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                    Text(message.childName, color = yeMuted, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 8.dp))
                    Text(message.statusLabel, color = yeMuted, fontSize = 11.sp)
                }
                Text(message.title, color = yeInk, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                Text(message.body, color = yeInk, fontSize = 13.sp)
                Text(formatV4Timestamp(message.createdAtUtc, zone), color = yeWeak, fontSize = 11.sp)
                if (message.lastError.isNotBlank()) Text(message.lastError, color = yeRed, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(112.dp))
    }
}

private val suggestionCategories = listOf("feature" to "功能建议", "bug" to "问题反馈", "content" to "内容建议", "other" to "其他")

@Composable
fun UserSuggestionsScreen(app: AppViewModel) {
    // Index into suggestionCategories. The first item of each pair is the key sent, and the second
    // is the label shown.
    var category by rememberSaveable { mutableStateOf(0) }
    var title by rememberSaveable { mutableStateOf("") }
    var content by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { app.loadUserSuggestions() }
    val zone = TimeZone.getTimeZone(app.timezone.value)
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("用户建议", "SUGGESTIONS", "建", onBack = { app.closeUserSuggestions() })
        YeCard {
            SegmentRow(suggestionCategories.map { it.second }, category) { category = it }
            OutlinedTextField(title, { title = it }, label = ParentScreensContent.suggestionTitleLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                content, { content = it },
                label = ParentScreensContent.suggestionContentLabel,
                placeholder = ParentScreensContent.suggestionContentPlaceholder,
                minLines = 3,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            )
            OliveButton("提交建议", Modifier.fillMaxWidth().padding(top = 8.dp), loading = app.userSuggestionSaving.value) {
                // The fields are cleared only through the success callback. The category stays
                // selected.
                app.submitUserSuggestion(suggestionCategories[category].first, title, content) { title = ""; content = "" }
            }
        }
        SectionTitle("HISTORY", "我的建议", if (app.userSuggestionsLoading.value) "加载中" else null)
        GhostButton("刷新", Modifier.fillMaxWidth()) { scope.launch { app.loadUserSuggestions() } }
        if (app.userSuggestions.value.isEmpty()) {
            YeCard(content = ParentScreensContent.noSuggestionsContent)
        }
        app.userSuggestions.value.forEach { item ->
            YeCard(Modifier.clickable { app.openUserSuggestionDetail(item) }) {
                Text(item.title, color = yeInk, fontWeight = FontWeight.Bold)
                Text("${item.categoryLabel} · ${item.statusLabel} · ${formatV4Timestamp(item.createdAt, zone)}${if (item.adminReply.isNotBlank()) " · 已回复" else ""}", color = yeMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(112.dp))
    }
}

@Composable
fun UserSuggestionDetailScreen(app: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Null when nothing is selected, in which case the missing card is shown.
    val item = app.selectedUserSuggestion.value
    val zone = TimeZone.getTimeZone(app.timezone.value)
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("建议详情", "SUGGESTION", "建", onBack = { app.openUserSuggestions() })
        if (item == null) {
            YeCard(content = ParentScreensContent.suggestionMissingContent)
        } else {
            YeCard {
                Text(item.title, color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("${item.categoryLabel} · ${item.statusLabel}", color = yeBrandDeep, fontSize = 12.sp)
                Text(item.content, color = yeInk, modifier = Modifier.padding(vertical = 8.dp))
                Text("提交于 ${formatV4Timestamp(item.createdAt, zone)} · 更新于 ${formatV4Timestamp(item.updatedAt, zone)}", color = yeWeak, fontSize = 11.sp)
            }
            SectionTitle("REPLY", "管理员回复")
            YeCard {
                Text(item.adminReply.ifBlank { "暂无回复" }, color = if (item.adminReply.isBlank()) yeMuted else yeInk)
                // The reply time appears only when reply text exists and a time is present.
                item.adminReplyAt?.takeIf { item.adminReply.isNotBlank() }?.let { Text(formatV4Timestamp(it, zone), color = yeWeak, fontSize = 11.sp) }
            }
            GhostButton("刷新", Modifier.fillMaxWidth()) { scope.launch { app.loadUserSuggestionDetail(item.id) } }
        }
    }
}

/**
 * Each pair is a key sent to the server and the label shown, indexed by unit.
 */
private val frequencyUnits = listOf("daily" to "每天", "weekly" to "每周", "monthly" to "每月")

@Composable
fun ParentWishManagementScreen(app: AppViewModel) {
    // Null means the form creates a new wish; otherwise it edits this one.
    var editing by remember { mutableStateOf<WishItem?>(null) }
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var points by rememberSaveable { mutableStateOf("") }
    var unit by rememberSaveable { mutableStateOf(0) }
    var count by rememberSaveable { mutableStateOf("1") }
    val scope = rememberCoroutineScope()
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("愿望库", "WISHES", "愿", onBack = { app.openParentProfile() })
        YeCard {
            Text(if (editing == null) "新建愿望" else "编辑愿望", color = yeInk, fontWeight = FontWeight.Bold)
            FullWidthTextField(title, { title = it }, "愿望名称（最多 20 字）")
            FullWidthTextField(description, { description = it }, "说明")
            FullWidthTextField(points, { points = it }, "兑换积分", keyboardType = KeyboardType.Number)
            SegmentRow(frequencyUnits.map { it.second }, unit) { unit = it }
            FullWidthTextField(count, { count = it }, "每个周期可兑换次数", keyboardType = KeyboardType.Number)
            OliveButton(if (editing == null) "创建愿望" else "保存修改", Modifier.fillMaxWidth().padding(top = 8.dp)) {
                // Read once, so the create or update choice and the status sent match the wish
                // being edited at the moment of the click.
                val current = editing
                // The form is left and emptied only once the server has taken it.
                val saved = { editing = null; title = ""; description = ""; points = ""; unit = 0; count = "1" }
                // Points and count go on as the typed text.
                if (current == null) app.createParentWish(title, description, points, frequencyUnits[unit].first, count, onSaved = saved)
                else app.updateParentWish(current, title, description, points, frequencyUnits[unit].first, count, current.status, onSaved = saved)
            }
        }
        SectionTitle("LIBRARY", "全部愿望", "${app.parentWishes.value.size} 个")
        app.parentWishes.value.forEach { wish ->
            YeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(wish.title, color = yeInk, fontWeight = FontWeight.Bold)
                        Text("${AccountSnapshot.number(wish.targetPoints)} 积分 · ${wish.frequencyLabel} · ${if (wish.status == "active") "启用" else "已停用"}", color = yeMuted, fontSize = 12.sp)
                        if (wish.description.isNotBlank()) Text(wish.description, color = yeMuted, fontSize = 12.sp)
                    }
                    // Loads the wish into the form. An unknown frequencyUnit falls back to index 0
                    // (daily).
                    TextButton(onClick = {
                        editing = wish
                        title = wish.title
                        description = wish.description
                        points = AccountSnapshot.number(wish.targetPoints)
                        unit = frequencyUnits.indexOfFirst { it.first == wish.frequencyUnit }.coerceAtLeast(0)
                        count = wish.frequencyCount.toString()
                    }, content = ParentScreensContent.editLabel)
                    if (wish.status == "active") {
                        // Archiving resends every field unchanged with status "archived". There is
                        // no onSaved, so the form is left as it is.
                        TextButton(onClick = {
                            app.updateParentWish(wish, wish.title, wish.description, AccountSnapshot.number(wish.targetPoints), wish.frequencyUnit, wish.frequencyCount.toString(), status = "archived")
                        }) { Text("停用", color = yeDanger) }
                    }
                }
            }
        }
        // An id of 0 or less means no child is selected, so the redemption section is hidden.
        if (app.selectedChild.value.id > 0) {
            SectionTitle("REDEMPTIONS", "${app.selectedChild.value.name}的兑换记录")
            GhostButton("查看兑换记录", Modifier.fillMaxWidth()) { scope.launch { app.loadWishRedemptions() } }
            app.wishRedemptions.value.forEach { WishRedemptionCard(it) }
        }
        Spacer(Modifier.height(112.dp))
    }
}

@Composable
fun PhonePermissionsScreen(app: AppViewModel) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Read here so the rows below are rebuilt whenever this revision changes.
    val revision = app.phonePermissionsRevision.value
    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Every permission result, granted or not, triggers a refresh.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { app.refreshPhonePermissions() }
    // Android 12 and later use the nearby-device permissions. Older versions need fine location to
    // scan for Bluetooth devices.
    val bluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    // Grant states are cached per revision. A permission granted in system settings shows here
    // only after phonePermissionsRevision changes.
    val rows = remember(revision) {
        listOf(
            Triple("使用情况访问", app.isUsageAccessGranted(), { runCatching { activity?.startActivity(app.screenTimeSupportIntent()) }; Unit }),
            Triple("通知", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS), { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) }),
            Triple("麦克风（朗读、诗词）", granted(Manifest.permission.RECORD_AUDIO), { launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) }),
            Triple("蓝牙（智能跳绳）", bluetooth.all(::granted), { launcher.launch(bluetooth) }),
            Triple("相机（拍照任务）", granted(Manifest.permission.CAMERA), { launcher.launch(arrayOf(Manifest.permission.CAMERA)) }),
            Triple("安装应用更新", app.canInstallApk(), { app.openAppInstallSettings() })
        )
    }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("手机权限", "PERMISSIONS", "权", onBack = {
            if (app.role.value == UserRole.CHILD) app.openChildProfile() else app.openParentProfile()
        })
        YeCard {
            // Each row is title, granted flag and grant action. Only rows not yet granted get a
            // button.
            rows.forEach { (title, ok, grant) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = yeInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (ok) Text("已开启", color = yeBrandDeep, fontSize = 12.sp) else SoftButton("去开启", onClick = grant)
                }
            }
        }
        GhostButton("打开系统设置", Modifier.fillMaxWidth()) {
            // runCatching covers a missing settings activity. With no activity, nothing happens.
            runCatching {
                activity?.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
            }
        }
        Spacer(Modifier.height(112.dp))
    }
}

/** One redemption: the wish, its points, and the balance before and after. */
@Composable
internal fun WishRedemptionCard(record: WishRedemption) {
    YeCard {
        Text(record.wishTitle, color = yeInk, fontWeight = FontWeight.Bold)
        // Reads as cost, then balance before → after, e.g. "30 积分 · 100 → 70".
        Text("${AccountSnapshot.number(record.points)} 积分 · ${AccountSnapshot.number(record.previousPoints)} → ${AccountSnapshot.number(record.currentPoints)} · ${record.redeemedAtLocal}", color = yeMuted, fontSize = 12.sp)
    }
}
