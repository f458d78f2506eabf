package com.draritro.yecircle

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Screens shown on their own, with the real AppViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class ScreenTestBase {
    /** The host activity of a screen under test; the app's manifest has only its own. */
    private val hostActivity = object : org.junit.rules.ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            // createComposeRule starts a ComponentActivity, so the package manager must know it,
            // with a MAIN/LAUNCHER filter, before that launch.
            val host = android.content.ComponentName(context, androidx.activity.ComponentActivity::class.java)
            val packages = org.robolectric.Shadows.shadowOf(context.packageManager)
            packages.addActivityIfNotPresent(host)
            packages.addIntentFilterForActivity(host, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply {
                addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            })
        }
    }
    val rule = createComposeRule()
    /**
     * The host is registered outermost so it is in place before the compose rule starts its
     * activity.
     */
    @get:Rule val chain: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(hostActivity).around(ComposeQuiet()).around(rule)
    lateinit var server: V4StandIn

    @Before
    fun startServer() {
        // A new server per test, so accounts and codes never carry over between tests.
        server = V4StandIn()
    }

    @After
    fun stopServer() = server.close()

    fun newApp() = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    fun show(content: @Composable () -> Unit) = rule.setContent { YeCircleTheme(content) }

    /** Waits for the app and the server, then for the screen to catch up. */
    fun until(state: () -> Any? = { null }, condition: () -> Boolean) {
        awaitMain(state = state, condition = condition)
        // Idle after the condition holds so the screen has recomposed from the new state.
        rule.waitForIdle()
    }

    fun click(text: String, last: Boolean = false) {
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        // Without last, the first match in tree order is taken.
        val node = if (last) nodes.onLast() else nodes[0]
        // Dialog buttons sit outside any scrolling list.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        // onNodeWithText fails when more than one node carries the label.
        rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    }

    /**
     * Substring match: a count or word inside longer text still counts as shown.
     */
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
