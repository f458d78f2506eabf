/*
 * Describes one child as the app shows it, including today's summary, accounts, presence, sleep
 * period and the viewer's relation role.
 */
package com.draritro.yecircle

data class ChildProfile(
    val id: Int = 0,
    val name: String = "孩子",
    val initial: String = "芽",
    val focus: String = "成长空间",
    val status: String = "active",
    val grade: String = "年级未设置",
    val timezone: String = "America/Chicago",
    val today: TodaySummary = TodaySummary(),
    val accounts: AccountSnapshot = AccountSnapshot(),
    val relationRole: String = "manager",
    val presenceOnline: Boolean = false,
    val presencePlatform: String = "",
    val presencePage: String = "",
    val sleepPeriod: ChildSleepPeriod = ChildSleepPeriod()
) {
    /**
     * Only the exact role string "manager" grants management rights; any other value, including an
     * empty one, counts as an observer.
     */
    val canManage: Boolean
        get() = relationRole == "manager"
    /**
     * Follows canManage, so "管理员" appears only for the "manager" role and every other role shows
     * "观察者".
     */
    val relationLabel: String
        get() = if (canManage) "管理员" else "观察者"
}
