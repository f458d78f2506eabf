package com.draritro.yecircle

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private lateinit var server: V4StandIn
    private lateinit var family: Family

    @Before
    fun start() {
        server = V4StandIn()
        family = Family(server)
    }

    @After
    fun stop() = server.close()

    @Test
    fun parentHomeBindsReordersRenamesAndUnbinds() {
        val app = family.signIn(UserRole.PARENT)
        assertEquals("小叶", app.children.value.single().name)
        assertTrue(app.children.value.single().canManage)
        app.moveChild(app.children.value.reversed())
        // America/Chicago differs from the family's zone, so the saved value is visible when read
        // back.
        app.updateParentProfile("妈妈", "America/Chicago")
        awaitMain { app.userName.value == "妈妈" && app.timezone.value == "America/Chicago" }
        app.unbindChild(app.children.value.single())
        awaitMain { app.toast.value == "已解除绑定" }
        awaitMain { app.children.value.isEmpty() }
        // One slot for a regular account: binding again works, a wrong code does not.
        app.bindChild("小叶", "WRONG1")
        awaitMain { app.toast.value == "绑定码无效" }
        val code = server.call("GET", "/child/profile", token = family.childToken).getJSONObject("data").getJSONObject("child").getString("binding_code")
        app.bindChild("小叶", code)
        awaitMain { app.children.value.size == 1 }
    }

    @Test
    fun workspaceTabsLoadAndSettingsSave() {
        val app = family.signIn(UserRole.PARENT)
        app.selectedChild.value = app.children.value.single()
        app.openChildTab(WorkspaceTab.TASKS)
        awaitMain { app.workspaceTasks.value.templates.isNotEmpty() }
        app.saveWorkspaceSleepPeriod("21:30", "07:00")
        awaitMain { app.workspaceSettings.value.sleepPeriod.startTime == "21:30" }
        // 21:30 to 07:00 crosses midnight.
        assertTrue(app.workspaceSettings.value.sleepPeriod.crossMidnight)
        app.saveWorkspaceEffectiveStartDate("2026-01-05")
        awaitMain { app.workspaceSettings.value.effectiveStartDate == "2026-01-05" }
        app.saveWorkspaceDeviceUsageRule(true, 60, 5, JSONArray())
        awaitMain { app.workspaceSettings.value.deviceUsageRule.dailyLimitMinutes == 60 }
        // The second value is the credit limit ratio, read back as 50.0.
        app.saveWorkspaceFinancialSettings("2", "50", "150")
        awaitMain { app.workspaceSettings.value.financialSettings.creditLimitRatio == 50.0 }
        app.openChildTab(WorkspaceTab.FOOTPRINT)
        app.openChildTab(WorkspaceTab.CAREER)
        app.openChildTab(WorkspaceTab.TODAY)
        awaitMain { app.workspacePresence.value.restConfigured }
        // A time that is not HH:MM is refused before any request.
        app.saveWorkspaceSleepPeriod("9pm", "07:00")
        assertEquals("请输入有效的开始和结束时间", app.toast.value)
    }

    @Test
    fun pointsSavingsLoansAndAccountDetailsMoveTheBalances() {
        val parent = family.signIn(UserRole.PARENT)
        parent.selectedChild.value = parent.children.value.single()
        parent.adjustWorkspacePoints(true, 100)
        awaitMain { parent.workspaceAccounts.value.points == 100.0 }
        // Depositing 40 of 100 leaves 60 points.
        parent.transferSavings("deposit", "40", asParent = true)
        awaitMain { parent.workspaceAccounts.value.savings == 40.0 }
        assertEquals(60.0, parent.workspaceAccounts.value.points, 0.0)
        val child = family.signIn(UserRole.CHILD)
        // 50 is more than the 40 in savings.
        child.transferSavings("withdraw", "50", asParent = false)
        awaitMain { child.toast.value == "成长储蓄不足" }
        child.transferSavings("withdraw", "10", asParent = false)
        // 40 − 10 = 30 in savings.
        awaitMain { child.childAccounts.value.savings == 30.0 }
        // Credit is 20 % of the points ever earned (100): a loan of 30 is refused, 20 is paid out.
        child.requestLoan("30", 30)
        awaitMain { child.toast.value == "超出可用额度" }
        child.requestLoan("20", 30)
        // 60 + 10 withdrawn + 20 loan = 90 points.
        awaitMain { child.childAccounts.value.points == 90.0 }
        runBlocking { child.loadChildSavingsDetails() }
        val items = accountActivityItems(child.childAccountPointChanges.value, child.childSavingsTransfers.value)
        // The deposit and the withdrawal each show as one savings transfer.
        assertEquals(2, items.count { it is AccountActivityItem.SavingsTransfer })
        // Savings moves are not point records. The two point records are listed newest first: the
        // loan, then the adjustment.
        assertEquals(listOf("信用贷款到账", "家长积分调整"), items.filterIsInstance<AccountActivityItem.Points>().map { it.record.activityTitle })
        assertEquals(1, child.childFinance.value.activeLoanCount)
    }

    @Test
    fun wishesAreCreatedOfferedRedeemedWithinTheirFrequency() {
        family.givePoints(50)
        val parent = family.signIn(UserRole.PARENT)
        // An empty title is refused before any request, so the toast is already set.
        parent.createParentWish("", "", "10", "daily", "1")
        assertEquals("愿望名称不能为空且最多20个字", parent.toast.value)
        parent.createParentWish("看电影", "周末", "20", "weekly", "1")
        awaitMain { parent.parentWishes.value.size == 1 }
        parent.selectedChild.value = parent.children.value.single()
        runBlocking { parent.loadChildWishOptions() }
        parent.childWishOptions.value = parent.childWishOptions.value.map { it.copy(selected = true) }
        parent.saveChildWishOptions()
        awaitMain { parent.toast.value == "孩子愿望已更新" }
        val child = family.signIn(UserRole.CHILD)
        child.loadWishes()
        awaitMain { child.childWishes.value.size == 1 }
        child.redeemWish(child.childWishes.value.single())
        // 50 − 20 = 30 points.
        awaitMain { child.childAccounts.value.points == 30.0 }
        child.loadWishes()
        awaitMain { child.wishRedemptions.value.size == 1 }
        // The weekly count of 1 is used up.
        assertFalse(child.childWishes.value.single().canRedeem)
        assertEquals(0, child.childWishes.value.single().periodRemainingCount)
        // One device holds one session: the parent signs in again to look at the records.
        val parentAgain = family.signIn(UserRole.PARENT)
        parentAgain.selectedChild.value = parentAgain.children.value.single()
        runBlocking { parentAgain.loadWishRedemptions() }
        assertEquals("看电影", parentAgain.wishRedemptions.value.single().wishTitle)
        runBlocking { parentAgain.loadParentWishLibrary() }
        parentAgain.updateParentWish(parentAgain.parentWishes.value.single(), "看电影", "周末", "20", "weekly", "1", status = "archived")
        awaitMain { parentAgain.parentWishes.value.single().status == "archived" }
    }

    @Test
    fun childDataProfileSuggestionsPushAndMessages() {
        val child = family.signIn(UserRole.CHILD)
        child.loadChildData()
        // The five dimensions come in a fixed order, with 学习 first.
        awaitMain { child.childData.value.dimensions.size == 5 && child.childData.value.dimensions[0].name == "学习" }
        runBlocking { child.loadChildProfile(false) }
        assertTrue(child.childBindingCode.value.isNotBlank())
        child.submitUserSuggestion("feature", "多一些任务", "希望增加画画任务")
        awaitMain { child.userSuggestions.value.size == 1 }
        // Not answered yet: the null reply time stays unset.
        assertNull(child.userSuggestions.value.single().adminReplyAt)
        child.openUserSuggestionDetail(child.userSuggestions.value.single())
        awaitMain { child.selectedUserSuggestion.value?.content == "希望增加画画任务" }
        // The child's moves reach the parent as messages, unless the parent turned that kind off.
        family.givePoints(10)
        child.transferSavings("deposit", "5", asParent = false)
        awaitMain { child.childAccounts.value.savings == 5.0 }
        val parent = family.signIn(UserRole.PARENT)
        runBlocking { parent.loadPushPreferences() }
        parent.savePushPreferences(parent.pushPreferences.value.withValue("savings_deposit", false).values)
        awaitMain { !parent.pushPreferences.value.enabled("savings_deposit") }
        // The child deposits again from its own phone.
        server.call("POST", "/child/savings/deposit", org.json.JSONObject().put("amount", "5").put("idempotency_key", "second"), family.childToken)
        runBlocking { parent.loadParentMessages(markRead = false) }
        // Only the deposit made before the kind was turned off produced a message.
        assertEquals(1, parent.parentMessages.value.count { it.eventType == "savings_deposit" })
        assertEquals(1, parent.parentUnreadMessageCount.value)
        runBlocking { parent.loadParentMessages(markRead = true) }
        // This reload reads the count after the read flags were set.
        runBlocking { parent.loadParentMessages(markRead = false) }
        assertEquals(0, parent.parentUnreadMessageCount.value)
    }

    @Test
    fun presenceHeartbeatsShowTheChildOnlineAndSleepGateFollowsTheWindow() {
        val child = family.signIn(UserRole.CHILD)
        child.openChildTabFromBottom(AppRoute.CHILD_DATA)
        // The heartbeat from the open data tab is what shows the child as online to the parent.
        awaitMain { server.call("GET", "/parent/home", token = family.parentToken).getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("presence").getBoolean("online") }
        child.stopPresence("background")
        awaitMain { !server.call("GET", "/parent/home", token = family.parentToken).getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("presence").getBoolean("online") }
        // A window across midnight that holds the current time, then one that does not.
        val now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai"))
        fun at(offsetMinutes: Int): String {
            // The sum wraps into 0..1439 even when negative. At 00:30 with −60: (30 − 60) % 1440 =
            // −30, then +1440 = 1410, which is 23:30.
            val minutes = ((now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE) + offsetMinutes) % 1440 + 1440) % 1440
            return "%02d:%02d".format(minutes / 60, minutes % 60)
        }
        // The window runs from an hour ago to two hours ahead. at() drops the seconds, so about
        // 7141–7200 s remain, and the range leaves room for elapsed time.
        child.selectedChild.value = child.selectedChild.value.copy(sleepPeriod = ChildSleepPeriod(true, at(-60), at(120), "Asia/Shanghai", true))
        child.refreshSleepGateOnRouteChange()
        assertTrue(child.sleepGate.value!!.remainingSeconds in 7000..7200)
        // This window starts an hour from now, so the current time is outside it and there is no
        // gate.
        child.selectedChild.value = child.selectedChild.value.copy(sleepPeriod = ChildSleepPeriod(true, at(60), at(120), "Asia/Shanghai"))
        child.refreshSleepGateOnRouteChange()
        assertNull(child.sleepGate.value)
    }
}
