package com.draritro.yecircle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class ParentScreensTest : ScreenTestBase() {
    @Test
    fun bindsAChildFromAddChildAndSeesItAtHome() {
        val childToken = server.registerMember("kid30", "child")
        server.call("PUT", "/child/profile", org.json.JSONObject().put("nickname", "小禾"), childToken)
        // The binding code comes from the child's own profile after its nickname is set, the same
        // code the parent types into the form.
        val code = server.call("GET", "/child/profile", token = childToken).getJSONObject("data").getJSONObject("child").getString("binding_code")
        server.registerMember("mom30", "parent")
        val app = newApp()
        app.login("mom30", "secret1")
        until { app.route.value == AppRoute.PARENT_HOME }
        // The shown content follows the route, so one composition covers going from home to the
        // form and back.
        show { if (app.route.value == AppRoute.ADD_CHILD) AddChildScreen(app) else ParentHomeScreen(app) }
        click("添加孩子")
        until { app.route.value == AppRoute.ADD_CHILD }
        // The first press, with both fields empty, must be answered only by the prompt toast.
        click("绑定")
        until { app.toast.value == "请输入孩子姓名和绑定码" }
        type("孩子姓名", "小禾")
        type("孩子端显示的绑定码", code)
        click("绑定")
        until { app.route.value == AppRoute.PARENT_HOME && app.children.value.size == 1 }
        until { shows("小禾") }
    }

    @Test
    fun savesPushPreferencesAndReadsMessages() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        app.openParentPushSettings()
        // Save is pressed only once the loaded preferences are in and the loading flag is down.
        until { app.pushPreferences.value.values.isNotEmpty() && !app.pushPreferencesLoading.value }
        show {
            when (app.route.value) {
                AppRoute.PARENT_MESSAGES -> ParentMessagesScreen(app)
                AppRoute.PARENT_HOME -> ParentHomeScreen(app)
                else -> ParentPushSettingsScreen(app)
            }
        }
        click("保存提醒设置")
        until { app.toast.value != null }
        // Points are given first so the deposit of 5 has a balance to draw on; the deposit is what
        // should leave the parent an unread message.
        family.givePoints(5)
        server.call("POST", "/child/savings/deposit", org.json.JSONObject().put("amount", "5"), family.childToken)
        val unread = server.call("GET", "/push/messages", token = family.parentToken).getJSONObject("data").getInt("unread_count")
        assertTrue(unread > 0)
        // Home shows the server's unread count on its messages button; opening the page reads them.
        app.openParent()
        until { shows("消息 $unread") }
        click("消息 $unread")
        // Opening the messages page must bring the app's unread count to zero.
        until { shows("成长储蓄") && app.parentUnreadMessageCount.value == 0 }
    }

    @Test
    fun submitsASuggestionAndOpensItsDetail() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        app.openUserSuggestions()
        show { if (app.route.value == AppRoute.USER_SUGGESTION_DETAIL) UserSuggestionDetailScreen(app) else UserSuggestionsScreen(app) }
        click("提交建议")
        until(state = { "${app.toast.value} ${app.userSuggestionSaving.value} ${app.route.value}" }) { app.toast.value == "请输入建议标题" }
        type("建议标题", "夜间模式")
        type("建议内容", "晚上用的时候太亮了")
        click("提交建议")
        until { app.userSuggestions.value.size == 1 }
        // The title field still holds the same words; the list's card is the last of them.
        click("夜间模式", last = true)
        until { app.route.value == AppRoute.USER_SUGGESTION_DETAIL }
        until { shows("晚上用的时候太亮了") }
    }

    @Test
    fun createsAndStopsAWish() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        app.openParentWishes()
        show { ParentWishManagementScreen(app) }
        type("愿望名称（最多 20 字）", "去公园")
        type("兑换积分", "15")
        click("创建愿望")
        until { app.parentWishes.value.size == 1 }
        until { shows("15 积分 · 每天1次 · 启用") }
        // The form is emptied once the wish is created.
        until { rule.onAllNodesWithText("去公园").fetchSemanticsNodes().size == 1 }
        click("停用")
        until { app.parentWishes.value.single().status == "archived" }
        // A refused edit stays an edit: once corrected, it saves the same wish, still stopped.
        click("编辑")
        // Points written in words rather than digits must be refused with a toast.
        type("兑换积分", "三十")
        click("保存修改")
        until { app.toast.value == "请输入有效的兑换积分和次数" }
        type("兑换积分", "25")
        click("保存修改")
        until { app.parentWishes.value.single().targetPoints == 25.0 }
        assertEquals("archived", app.parentWishes.value.single().status)
        // After the edit is saved the form returns to creating a new wish.
        until { shows("创建愿望") }
    }

    @Test
    fun profileOpensTheAccountPageWhichVerifiesTheEmail() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        app.openParentProfile()
        show { if (app.route.value == AppRoute.PARENT_ACCOUNT_MANAGEMENT) ParentAccountManagementScreen(app) else ParentProfileScreen(app) }
        click("账号与安全")
        until { app.route.value == AppRoute.PARENT_ACCOUNT_MANAGEMENT }
        type("邮箱", "wang@example.com")
        click("发送邮件")
        until { app.toast.value == "验证邮件已发送，请查收邮件" }
        // The code is read from the server's record of the mail it sent.
        type("6 位邮箱验证码", server.code("wang@example.com"))
        click("验证邮箱")
        until { app.emailVerified.value }
    }

    @Test
    fun permissionsPageListsWhatIsMissing() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        show { PhonePermissionsScreen(app) }
        // No permission is granted in this test, so the microphone row and at least one button to
        // open a setting must show.
        assertTrue(shows("麦克风（朗读、诗词）"))
        assertTrue(rule.onAllNodesWithText("去开启").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aboutShowsTheServersTextAndVipListsItsProductsUnpaid() {
        val family = Family(server)
        val app = family.signIn(UserRole.PARENT)
        app.openVipPurchase()
        show { if (app.route.value == AppRoute.ABOUT_UPDATE) AboutUpdateScreen(app) else VipPurchaseScreen(app) }
        until { shows("VIP 月卡") && shows("手动续费 · 365 天") }
        // Listing the products must not make the VIP active.
        assertFalse(app.vipIsActive)
        app.openAboutUpdate()
        until { shows("叶小圈成长计划（本机服务）") }
    }
}
