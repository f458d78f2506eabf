package com.draritro.yecircle

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject

/**
 * A parent and a child bound to each other on the stand-in server, set up through the server's
 * own endpoints, and an AppViewModel signed in as one of them through its login.
 */
class Family(val server: V4StandIn, zone: String = "Asia/Shanghai", private val suffix: String = "") {
    /**
     * signIn logs in as "kid"/"mom" plus the suffix with "secret1", so a second Family on one
     * server needs a different suffix to get its own accounts.
     */
    val childToken = server.registerMember("kid$suffix", "child", timezone = zone)
    val parentToken: String = server.registerMember("mom$suffix", "parent", timezone = zone)
    val childId: Int

    init {
        // The child's timezone is set to the family's zone, the same zone the parent registered
        // with.
        server.call("PUT", "/child/profile", JSONObject().put("nickname", "小叶").put("timezone", zone), childToken)
        val code = server.call("GET", "/child/profile", token = childToken).getJSONObject("data").getJSONObject("child").getString("binding_code")
        // Binding puts this child in the parent's children, which signIn waits for.
        childId = server.call("POST", "/parent/children/bind", JSONObject().put("binding_code", code), parentToken)
            .getJSONObject("data").getJSONObject("child").getInt("id")
    }

    /** Points for the child the way a parent gives them. */
    fun givePoints(points: Int) {
        server.call("POST", "/parent/children/$childId/points-adjustments", JSONObject().put("delta", points), parentToken)
    }

    /** The parent plans a task from a template (a test's own setup); returns the plan's id. */
    fun plan(templateId: Int, body: JSONObject = JSONObject()): Int =
        server.call("POST", "/parent/children/$childId/task-plans", body.put("template_id", templateId), parentToken)
            .getJSONObject("data").getJSONObject("plan").getInt("id")

    fun signIn(role: UserRole): AppViewModel {
        val app = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        // commit rather than apply, so the mode is written before login reads it.
        app.prefs.edit().putString("preferred_mode", if (role == UserRole.CHILD) "child" else "parent").commit()
        app.login(if (role == UserRole.CHILD) "kid$suffix" else "mom$suffix", "secret1")
        awaitMain(state = { "${app.route.value} ${app.toast.value}" }) {
            app.route.value == if (role == UserRole.CHILD) AppRoute.CHILD_TASKS else AppRoute.PARENT_HOME
        }
        // The parent home route can appear before the children list has loaded.
        if (role == UserRole.PARENT) awaitMain { app.children.value.isNotEmpty() }
        return app
    }
}

/** The signed-in child opens today's piano task and syncs it, as its page does, until it is completed. */
fun AppViewModel.completePianoTask() {
    // The task list loads on its own schedule, so this waits until the piano task appears before
    // opening it.
    awaitMain { childTasks.value.any { it.builtinKind == "builtin_piano_practice" } }
    openTask(childTasks.value.first { it.builtinKind == "builtin_piano_practice" })
    awaitMain { taskDetail.value != null }
    syncPianoPractice()
    awaitMain(state = { toast.value }) { childTasks.value.any { it.builtinKind == "builtin_piano_practice" && it.status == "completed" } }
}
