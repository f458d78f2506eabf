package com.draritro.yecircle

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInScreensTest : ScreenTestBase() {
    @Test
    fun signsInFromTheLoginScreenAndRefusesEmptyFields() {
        server.registerMember("mom20", "parent")
        val app = newApp()
        show { LoginScreen(app) }
        // The password tab is chosen first; the account and password fields belong to it.
        click("账号密码")
        // Both fields empty: only the prompt toast may follow.
        click("登录")
        until { app.toast.value == "请输入账号和密码" }
        type("账号", "mom20")
        type("密码", "secret1")
        // The password field shows dots, not what was typed.
        assertTrue(rule.onAllNodesWithText("secret1").fetchSemanticsNodes().isEmpty())
        click("登录")
        until { app.route.value == AppRoute.PARENT_HOME }
    }

    @Test
    fun registersAParentThroughTheForm() {
        val app = newApp()
        // The form is shown after the password method is chosen.
        app.beginRegister("password")
        show { RegisterScreen(app) }
        click("我是家长")
        type("账号", "dad21")
        type("密码（至少 6 位）", "secret1")
        type("确认密码", "secret2")
        click("注册")
        until { app.toast.value == "密码至少6位且两次输入一致" }
        type("确认密码", "secret1")
        click("注册")
        // Step 3 follows a successful registration; continue from there leads home.
        until { app.registerStep.value == 3 }
        click("继续")
        until { app.route.value == AppRoute.PARENT_HOME }
    }

    @Test
    fun resetsThePasswordFromTheResetForm() {
        val token = server.registerMember("mom22", "parent")
        // The email is verified first, so the reset form has a bound address to send its code to.
        server.call("POST", "/account/email/send-verification", org.json.JSONObject().put("email", "m22@example.com"), token)
        server.call("POST", "/account/email/verify", org.json.JSONObject().put("email", "m22@example.com").put("code", server.code("m22@example.com")), token)
        val app = newApp()
        show { PasswordResetScreen(app) }
        type("绑定的邮箱", "m22@example.com")
        click("发送验证码")
        // The toast reads the same whether or not the email is bound.
        until { app.toast.value == "如果邮箱已绑定，验证码已发送" }
        type("6 位邮箱验证码", server.code("m22@example.com"))
        type("新密码", "newpass1")
        type("确认新密码", "newpass1")
        click("重置密码")
        until { app.route.value == AppRoute.LOGIN && app.toast.value == "密码已重置，请使用新密码登录" }
    }

    @Test
    fun aNewChildFinishesItsSetup() {
        server.registerMember("kid23", "child")
        val app = newApp()
        // commit writes synchronously, so the child mode is set before login decides the route.
        app.prefs.edit().putString("preferred_mode", "child").commit()
        app.login("kid23", "secret1")
        until { app.route.value == AppRoute.CHILD_SETUP }
        show { ChildSetupScreen(app) }
        click("完成")
        until { app.toast.value == "请输入孩子姓名" }
        type("孩子姓名", "小树")
        click("完成")
        until { app.route.value == AppRoute.CHILD_TASKS }
        assertEquals("小树", app.childName.value)
    }
}
