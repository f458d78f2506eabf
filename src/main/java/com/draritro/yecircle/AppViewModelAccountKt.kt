package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun AppViewModel.sendSms(mobile: String, purpose: String) {
    // Accepts 11 digits starting with 1 and a second digit from 3 to 9, after trimming.
    if (!Regex("^1[3-9]\\d{9}$").matches(mobile.trim())) {
        showNotice("请输入正确的手机号")
        return
    }
    // A running countdown means a code was just sent, so repeated taps are ignored without any
    // notice.
    if (smsRemaining.value > 0) return
    viewModelScope.launch {
        val data = guarded { sendSmsRequest(mobile, purpose) } ?: return@launch
        // If the server omits the delay, the resend countdown defaults to 60 seconds.
        smsRemaining.value = int(data, "resend_after_seconds", 60)
        // The countdown runs as a child coroutine so the success notice is shown at once instead
        // of after the wait.
        launch { resendCountdown() }
        showNotice("验证码已发送")
    }
}

fun AppViewModel.smsLogin(mobile: String, code: String) {
    if (mobile.isBlank() || code.trim().length != 6) {
        showNotice("请输入手机号和6位验证码")
        return
    }
    viewModelScope.launch {
        val data = guarded { smsLoginRequest(mobile, code) } ?: return@launch
        loginMobile.value = mobile.trim()
        loginMethod.value = "phone"
        api.rememberSmsLogin(mobile.trim())
        routeAfterAuthentication(data)
    }
}

fun AppViewModel.beginRegister(source: String, account: String = "", mobile: String = "") {
    loginMethod.value = source
    registerStep.value = 1
    registerRole.value = null
    route.value = AppRoute.REGISTER
    // 保存注册页预填的账号与手机号
    prefs.edit()
        .putString("pending_account", account.trim())
        .putString("pending_mobile", mobile.trim())
        .apply()
}

fun AppViewModel.register(
    account: String,
    mobile: String,
    code: String,
    password: String,
    confirm: String
) {
    val selectedRole = registerRole.value
    if (selectedRole == null) {
        showNotice("请选择身份")
        return
    }
    if (password.length < 6 || password != confirm) {
        showNotice("密码至少6位且两次输入一致")
        return
    }
    viewModelScope.launch {
        // The password path skips the mobile and code checks; only the SMS path validates them
        // here.
        val data = if (loginMethod.value == "password") {
            guarded { registerPasswordRequest(account, password, selectedRole) }
        } else {
            if (mobile.trim().isBlank() || code.trim().length != 6) {
                showNotice("请输入手机号和6位验证码")
                return@launch
            }
            guarded { registerSmsRequest(mobile, code, password, selectedRole) }
        } ?: return@launch
        if (loginMethod.value == "password") {
            loginAccount.value = account.trim()
            loginPassword.value = password
            api.rememberPasswordLogin(account.trim(), password)
        } else {
            loginMobile.value = mobile.trim()
            api.rememberSmsLogin(mobile.trim())
        }
        applyMember(obj(data, "member"))
        // The role-based default name is used only when the member data supplied no nickname.
        if (userName.value.isBlank()) {
            userName.value = if (selectedRole == UserRole.PARENT) "家长" else "孩子"
        }
        aiQuota.value = asAiQuota(obj(data, "ai_quota"))
        // Step 3 marks registration as finished; routing happens later in completeRegister.
        registerStep.value = 3
        role.value = selectedRole
        rememberRole(selectedRole)
        showNotice("注册成功")
    }
}

fun AppViewModel.completeRegister() {
    val selectedRole = registerRole.value
    if (selectedRole == null) {
        showNotice("请选择身份")
        return
    }
    role.value = selectedRole
    rememberRole(selectedRole)
    // Parents go straight to their home page, while children must finish setup first.
    route.value = if (selectedRole == UserRole.PARENT) {
        AppRoute.PARENT_HOME
    } else {
        AppRoute.CHILD_SETUP
    }
    viewModelScope.launch {
        loadGuidance(if (selectedRole == UserRole.PARENT) GuidanceAudience.PARENT else GuidanceAudience.CHILD)
        if (selectedRole == UserRole.PARENT) loadParentHome()
    }
}

fun AppViewModel.applyMember(member: JSONObject) {
    // An empty member object leaves all profile state unchanged, so responses without a member
    // cannot wipe the name or email.
    if (member.length() == 0) return
    userName.value = string(member, "nickname", userName.value)
    timezone.value = string(member, "timezone", timezone.value)
    accountEmail.value = string(member, "email", accountEmail.value)
    // The verified flag is overwritten only when the key exists and is non-null; otherwise the
    // previous value is kept.
    if (member.has("email_verified") && !member.isNull("email_verified")) {
        emailVerified.value = bool(member, "email_verified")
    }
    // VIP status is rebuilt only when at least one VIP key is present, and each field keeps its
    // current value unless its own key is present and non-null.
    if (member.has("is_vip") || member.has("vip_tier") ||
        member.has("vip_source") || member.has("vip_expires_at")
    ) {
        val current = vipStatus.value
        val isVip = if (member.has("is_vip") && !member.isNull("is_vip")) {
            bool(member, "is_vip")
        } else {
            current.isVip
        }
        vipStatus.value = current.copy(
            isVip = isVip,
            tier = if (member.has("vip_tier") && !member.isNull("vip_tier")) {
                // The fallback tier follows the resolved VIP flag, so a member just made VIP
                // defaults to "vip" rather than "regular".
                string(member, "vip_tier", if (isVip) "vip" else "regular")
            } else current.tier,
            source = if (member.has("vip_source") && !member.isNull("vip_source")) {
                string(member, "vip_source", "none")
            } else current.source,
            expiresAt = if (member.has("vip_expires_at")) {
                string(member, "vip_expires_at").ifBlank { null }
            } else current.expiresAt
        )
    }
}

fun AppViewModel.clearState() {
    api.clearToken()
    prefs.edit().remove(KEY_TOKEN).remove(KEY_ROLE).apply()
    role.value = null
    parentTab.value = "home"
    accountEmail.value = ""
    emailVerified.value = false
    stats.value = Stats(0)
    boundChildren.value = emptyList()
    guidance.value = emptyList()
    currentLesson.value = null
    lessons.value = emptyList()
    resources.value = emptyList()
    reports.value = emptyList()
    messages.value = emptyList()
    messageContacts.value = emptyList()
    activeConversation.value = null
    schools.value = emptyList()
    childSchool.value = null
    childClassInfo.value = null
    childScheduleItems.value = emptyList()
    bindCodeSpace.value = false
    homeScore.value = ""
    homeRank.value = ""
    homeMessage.value = ""
    pendingPayment.value = null
    orders.value = emptyList()
    vipStatus.value = VipStatus()
    buttonEnabled.value = true
    silentLogin.value = false
    registerRole.value = null
    registerStep.value = 0
    parentChildXp.value = null
    parentQuestTab.value = "today"
    selectedChildIds.value = emptySet()
    selectedChildScheduleIds.value = emptySet()
}

data class ParsedEmailBind(
    val created: Boolean,
    val userId: String,
    val access: String,
    val refresh: String
)
