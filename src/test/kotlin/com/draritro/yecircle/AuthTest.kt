package com.draritro.yecircle

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private lateinit var server: V4StandIn
    private lateinit var app: AppViewModel

    @Before
    fun start() {
        server = V4StandIn()
        app = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        // The start's health check is over before anyone signs in, so it restores no session mid-test.
        awaitMain { app.v4ServiceReachable.value }
    }

    @After
    fun stop() = server.close()

    private fun registerParent(account: String, password: String) {
        app.loginMethod.value = "password"
        app.registerRole.value = UserRole.PARENT
        // The mobile number and SMS code are empty because this registration uses an account name
        // and password, with the password entered twice.
        app.register(account, "", "", password, password)
        awaitMain { app.registerStep.value == 3 }
        // These are the coroutines already running before completeRegister. Subtracting them below
        // leaves only the jobs that completeRegister started.
        val running = app.viewModelScope.coroutineContext.job.children.toSet()
        app.completeRegister()
        // The home's first load ends before the test goes on, as a user sees the page first: one still
        // running would answer after a sign-out and end the next session with the old one's failure.
        val homeLoad = app.viewModelScope.coroutineContext.job.children.toSet() - running
        awaitMain { app.route.value == AppRoute.PARENT_HOME && homeLoad.none { it.isActive } }
    }

    private fun verifyEmail(address: String) {
        app.sendEmailVerification(address)
        awaitMain { app.toast.value == "验证邮件已发送，请查收邮件" }
        app.verifyEmail(address, server.code(address))
        awaitMain { app.emailVerified.value }
    }

    @Test
    fun registersLogsOutAndLogsInWithPassword() {
        registerParent("mom01", "secret1")
        app.logout()
        // This waits for both the route and the dropped session, so the login below cannot race
        // the sign-out.
        awaitMain { app.route.value == AppRoute.LOGIN && !app.api.hasSession }
        app.login("mom01", "secret1")
        awaitMain { app.route.value == AppRoute.PARENT_HOME && app.api.hasSession }
        assertEquals("家长", app.userName.value)
        // No AI call yet: the server's null times stay unset, not the text "null".
        assertNull(app.aiQuota.value.lastCallAtUtc)
        assertNull(app.aiQuota.value.nextAllowedAtUtc)
    }

    @Test
    fun registersAndLogsInByMobileWithSmsCodes() {
        app.loginMethod.value = "phone"
        app.registerRole.value = UserRole.CHILD
        app.sendSms("13800000001", "register")
        awaitMain { app.smsRemaining.value > 0 }
        app.register("", "13800000001", server.code("13800000001"), "secret1", "secret1")
        awaitMain { app.registerStep.value == 3 }
        app.completeRegister()
        assertEquals(AppRoute.CHILD_SETUP, app.route.value)
        app.logout()
        awaitMain { !app.api.hasSession }
        // Reset the count so the wait below only passes on the count set by this login send, not
        // the one left over from registration.
        app.smsRemaining.value = 0
        app.sendSms("13800000001", "login")
        awaitMain { app.smsRemaining.value > 0 }
        app.smsLogin("13800000001", server.code("13800000001"))
        // A child without a profile is sent to the setup screen after signing in.
        awaitMain(state = { "${app.route.value} ${app.toast.value} ${app.api.hasSession}" }) { app.api.hasSession && app.route.value == AppRoute.CHILD_SETUP }
    }

    @Test
    fun restoresTheSessionOnTheNextStart() {
        registerParent("mom02", "secret1")
        // A second view model on the same application context stands for a restart. It signs in
        // only from what the first one stored.
        val restarted = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        awaitMain { restarted.route.value == AppRoute.PARENT_HOME }
        assertTrue(restarted.api.hasSession)
    }

    @Test
    fun refreshesAnExpiredAccessTokenAndRetriesOnce() {
        registerParent("mom03", "secret1")
        // Only the access tokens expire. The refresh must succeed and the request be retried for
        // the limit to come back.
        server.call("POST", "/_test/expire-access-tokens")
        // Setting the limit to 0 first means a reading of 20 afterwards proves the retried call
        // reached the server.
        app.aiQuota.value = AiQuotaSnapshot(dailyLimit = 0)
        kotlinx.coroutines.runBlocking { app.refreshEntitlements() }
        assertEquals(20, app.aiQuota.value.dailyLimit)
        assertTrue(app.api.hasSession)
    }

    @Test
    fun anEndedSessionSendsTheUserBackToLogin() {
        registerParent("mom04", "secret1")
        // Signing out elsewhere revokes the session; the next call ends it here too.
        val other = server.call("POST", "/auth/account/login", JSONObject().put("login_name", "mom04").put("password", "secret1"))
        server.call("POST", "/account/password/change", JSONObject().put("current_password", "secret1").put("new_password", "secret2"),
            other.getJSONObject("data").getJSONObject("tokens").getString("access_token"))
        // This is the first call made with the revoked session. Its failure is what signs this
        // view model out.
        kotlinx.coroutines.runBlocking { app.loadParentHome() }
        awaitMain { app.route.value == AppRoute.LOGIN }
        assertFalse(app.api.hasSession)
    }

    @Test
    fun loginRulesForUnknownAccountsWrongPasswordsAndEmptyFields() {
        // An empty account is refused before any request, so the toast is already set when login
        // returns.
        app.login("", "secret1")
        assertEquals("请输入账号和密码", app.toast.value)
        // An unknown account is sent to registration rather than shown an error.
        app.login("nobody", "secret1")
        awaitMain { app.route.value == AppRoute.REGISTER }
        registerParent("mom05", "secret1")
        app.logout()
        awaitMain { !app.api.hasSession }
        app.login("mom05", "wrong-one")
        awaitMain { app.toast.value == "密码错误，无法登录" }
        assertFalse(app.api.hasSession)
    }

    @Test
    fun resetsAForgottenPasswordByEmailCode() {
        registerParent("mom06", "secret1")
        verifyEmail("mom06@example.com")
        app.logout()
        awaitMain { !app.api.hasSession }
        app.requestPasswordReset("mom06@example.com")
        awaitMain { app.toast.value == "如果邮箱已绑定，验证码已发送" }
        app.resetPassword("mom06@example.com", server.code("mom06@example.com"), "newpass1", "newpass1")
        awaitMain { app.toast.value == "密码已重置，请使用新密码登录" }
        app.login("mom06", "newpass1")
        awaitMain { app.route.value == AppRoute.PARENT_HOME }
    }

    @Test
    fun changesThePasswordThenDeletesTheAccount() {
        registerParent("mom07", "secret1")
        // Changing the password also ends the current session and returns to the login screen.
        app.changePassword("secret1", "secret2", "secret2")
        awaitMain { app.route.value == AppRoute.LOGIN && !app.api.hasSession }
        app.login("mom07", "secret2")
        awaitMain { app.route.value == AppRoute.PARENT_HOME }
        app.deleteAccount("secret2")
        awaitMain { app.toast.value == "账号已注销" }
        // After deletion the name counts as unknown again, so login sends the user to
        // registration.
        app.login("mom07", "secret2")
        awaitMain { app.route.value == AppRoute.REGISTER }
    }

    @Test
    fun clearsTheLoginSavedOnThisDevice() {
        registerParent("mom08", "secret1")
        // Registering by password saved the account name on this device.
        assertEquals("mom08", app.api.storedLoginCredentials().passwordAccount)
        app.clearSavedLoginCredentials()
        // Once cleared, the stored value equals the empty default.
        assertEquals(V4StoredLoginCredentials(), app.api.storedLoginCredentials())
    }

    @Test
    fun readsQuotaAboutStartupAdHealthAndServerInfo() {
        registerParent("mom09", "secret1")
        // No AI call has been made yet, so the whole daily limit of 20 is left.
        assertEquals(20, app.aiQuota.value.remainingToday)
        kotlinx.coroutines.runBlocking { app.loadAboutUpdate() }
        assertEquals("关于我们", app.aboutUpdateContent.value.title)
        awaitMain { app.v4ServiceReachable.value }
        val inspected = kotlinx.coroutines.runBlocking { app.api.inspectServer(server.baseUrl) }
        assertEquals("local-stand-in", inspected.id)
        assertNotEquals("", kotlinx.coroutines.runBlocking { app.api.startupAd("android") }.toString())
        kotlinx.coroutines.runBlocking { app.loadGuidance(GuidanceAudience.PARENT) }
        assertTrue(app.parentGuidanceMessages.value.any { it.pageKey == "parent.vip" })
    }
}
