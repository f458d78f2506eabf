package com.draritro.yecircle

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ChildScreensTest : ScreenTestBase() {
    @Test
    fun redeemsAWishAndSeesThePointsDrop() {
        val family = Family(server)
        family.givePoints(40)
        // The target is sent as the string "25". With the 40 points given above, 15 are left after
        // one redemption.
        val wish = server.call("POST", "/parent/wishes", JSONObject().put("title", "买画笔").put("target_points", "25")
            .put("frequency_unit", "weekly").put("frequency_count", 1), family.parentToken).getJSONObject("data").getJSONObject("wish").getInt("id")
        server.call("PUT", "/parent/children/${family.childId}/wishes", JSONObject().put("wish_ids", org.json.JSONArray().put(wish)), family.parentToken)
        val app = family.signIn(UserRole.CHILD)
        show { ChildWishScreen(app) }
        until { shows("买画笔") }
        click("兑换")
        click("确定")
        // 40 − 25 = 15 points after the redemption.
        until(state = { app.toast.value }) { app.childAccounts.value.points == 15.0 }
        until { shows("可用积分 15") }
        until { app.wishRedemptions.value.size == 1 }
        // The weekly count is used up, so the button no longer redeems.
        click("兑换")
        until { app.toast.value == "本周期兑换次数已用完" || !app.childWishes.value.single().canRedeem }
    }

    @Test
    fun dataPageShowsGrowthAndSyncsScreenTime() {
        val family = Family(server)
        family.givePoints(20)
        // This week: a piano task (艺术) that the child completes, and a handwriting task (学习) left undone.
        family.plan(12)
        family.plan(5)
        val app = family.signIn(UserRole.CHILD)
        app.completePianoTask()
        show { ChildDataScreen(app) }
        until { shows("五维成长") }
        until { shows("艺术 100") && shows("学习 0") && shows("自律 50") && shows("20") }
        click("同步使用时长")
        until { app.screenTimeSynced.value }
        until { shows("已同步") }
    }

    @Test
    fun filtersYesterdaysTasksAndOpensTodaysTask() {
        val family = Family(server)
        val yesterday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai") }
            .format(java.util.Date(System.currentTimeMillis() - 86_400_000L))
        // A math quiz that passes at 70, which its row names as its condition.
        family.plan(6, JSONObject().put("start_date", yesterday).put("config", JSONObject().put("passing_score", 70)))
        val app = family.signIn(UserRole.CHILD)
        show { ChildTasksScreen(app) }
        until { shows("数学小测") && shows("学习 · 得分 >= 70") }
        click("昨日")
        until { app.childTasks.value.singleOrNull()?.date == yesterday }
        until { shows("未完成") }
        click("今日")
        // Back on today, the same quiz shows as not started.
        until { app.childTasks.value.singleOrNull()?.status == "not_started" }
        click("数学小测")
        until { app.route.value == AppRoute.TASK_EXECUTION }
    }

    @Test
    fun profileShowsTheBindingCodeAndOpensParentMode() {
        val family = Family(server)
        val app = family.signIn(UserRole.CHILD)
        app.openChildProfile()
        show { ChildProfileScreen(app) }
        until { app.childBindingCode.value.isNotBlank() }
        until { shows(app.childBindingCode.value) }
        click("复制绑定码")
        // The toast is set during the click itself, so no wait is needed.
        assertEquals("绑定码已复制", app.toast.value)
        click("家长模式")
        until { app.route.value == AppRoute.PARENT_HOME && app.role.value == UserRole.PARENT }
    }
}
