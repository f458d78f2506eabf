/*
 * Enumerates the app's screens as named destinations, covering sign-in and registration, parent
 * screens, child screens, task flow, purchase, account, permissions and update.
 */
package com.draritro.yecircle

enum class AppRoute {
    LOGIN,
    REGISTER,
    PARENT_HOME,
    PARENT_PROFILE,
    PARENT_PUSH_SETTINGS,
    PARENT_MESSAGES,
    USER_SUGGESTIONS,
    USER_SUGGESTION_DETAIL,
    PARENT_WISHES,
    ADD_CHILD,
    CHILD_SETUP,
    CHILD_TASKS,
    CHILD_DATA,
    CHILD_WISH,
    CHILD_PROFILE,
    CHILD_WORKSPACE,
    PARENT_CAREER_TASK_RECORDS,
    TASK_CATALOG,
    TASK_PLAN,
    TASK_EXECUTION,
    VIP_PURCHASE,
    PARENT_ACCOUNT_MANAGEMENT,
    PASSWORD_RESET,
    PHONE_PERMISSIONS,
    ABOUT_UPDATE,
}
