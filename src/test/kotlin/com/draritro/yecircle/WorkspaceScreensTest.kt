package com.draritro.yecircle

import org.junit.Assert.assertEquals
import org.junit.Test

class WorkspaceScreensTest : ScreenTestBase() {
    /**
     * A new family by default; tests that set data up first pass their own.
     */
    private fun parentInWorkspace(family: Family = Family(server)): Pair<Family, AppViewModel> {
        val app = family.signIn(UserRole.PARENT)
        app.selectedChild.value = app.children.value.single()
        return family to app
    }

    @Test
    fun choosesATemplateSavesAPlanAndSeesItOnTheTasksTab() {
        val (_, app) = parentInWorkspace()
        app.openChildTab(WorkspaceTab.TASKS)
        // Renders by route, so clicks move between catalog, plan editor and workspace within one
        // content.
        show {
            when (app.route.value) {
                AppRoute.TASK_CATALOG -> TaskCatalogScreen(app)
                AppRoute.TASK_PLAN -> TaskPlanScreen(app)
                else -> ChildWorkspaceScreen(app)
            }
        }
        click("添加任务")
        until { app.taskTemplates.value.isNotEmpty() }
        click("认真刷牙")
        until { app.route.value == AppRoute.TASK_PLAN }
        type("开始 HH:MM", "07:30")
        click("每月")
        type("日期（1-31，逗号分隔）", "1,15")
        click("保存计划")
        until { app.route.value == AppRoute.CHILD_WORKSPACE && app.workspaceTasks.value.plans.size == 1 }
        until { shows("每月 1日、15日 · 07:30–20:00") }
        // Opened again and saved unchanged, the monthly plan keeps its days.
        click("编辑")
        until { app.route.value == AppRoute.TASK_PLAN }
        click("保存计划")
        until(state = { app.toast.value }) { app.toast.value == "任务计划已更新，已分配任务同步修改" }
        // The unchanged save keeps the days [1, 15].
        assertEquals(listOf(1, 15), app.workspaceTasks.value.plans.single().monthDays)
    }

    @Test
    fun savesTheSleepPeriodAndRefusesABadTime() {
        val (_, app) = parentInWorkspace()
        app.openChildTab(WorkspaceTab.SETTINGS)
        show { ChildWorkspaceScreen(app) }
        until { shows("睡眠时间") }
        // "9点" is not HH:MM, so the save is refused until a valid start is typed.
        type("开始 HH:MM", "9点")
        type("结束 HH:MM", "06:30")
        click("保存作息")
        until { app.toast.value == "请输入有效的开始和结束时间" }
        type("开始 HH:MM", "21:00")
        click("保存作息")
        until { app.workspaceSettings.value.sleepPeriod.endTime == "06:30" }
    }

    @Test
    fun adjustsPointsAndSeesTheBalance() {
        // Today: a piano task (no points) that the child completes through the app, and a deleted plan whose task is cancelled.
        val family = Family(server)
        family.plan(12, org.json.JSONObject().put("on_time_points", 0).put("late_points", 0))
        // Planned and deleted through direct calls, so today's cancelled task exists before the
        // parent signs in.
        val deleted = family.plan(2)
        server.call("DELETE", "/parent/children/${family.childId}/task-plans/$deleted", token = family.parentToken)
        family.signIn(UserRole.CHILD).completePianoTask()
        val (_, app) = parentInWorkspace(family)
        app.openChildTab(WorkspaceTab.TODAY)
        show { ChildWorkspaceScreen(app) }
        until { shows("调整积分") }
        // Done within its first minute, the task counts one minute; the cancelled task is left out.
        until { shows("完成 1/1") && shows("用时 1 分钟") }
        type("调整积分", "30")
        click("增加积分")
        until { app.workspaceAccounts.value.points == 30.0 }
        until { shows("30") }
        click("扣减积分")
        until { app.workspaceAccounts.value.points == 0.0 }
        // With the balance back at 0, a further deduction is refused.
        click("扣减积分")
        until { app.toast.value == "可用积分不足" }
    }

    @Test
    fun careerItemOpensItsRecords() {
        val (family, app) = parentInWorkspace()
        family.plan(1)
        app.openChildTab(WorkspaceTab.CAREER)
        show { if (app.route.value == AppRoute.PARENT_CAREER_TASK_RECORDS) CareerTaskRecordsScreen(app) else ChildWorkspaceScreen(app) }
        until { app.workspaceCareer.value.items.isNotEmpty() }
        // The name appears more than once on screen; the last match is clicked.
        click("整理房间", last = true)
        until { app.route.value == AppRoute.PARENT_CAREER_TASK_RECORDS && app.careerTaskRecords.value != null }
        // One record, from the plan made at the start of this test.
        assertEquals(1, app.careerTaskRecords.value!!.int("record_count"))
    }
}
