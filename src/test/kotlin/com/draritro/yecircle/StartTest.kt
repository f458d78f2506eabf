package com.draritro.yecircle

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its host does (MainActivity), signed in through its own screens against the
 * stand-in server, and saves what each first screen shows under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    val standIn = V4StandIn.Rule()
    val rule = createEmptyComposeRule()
    /**
     * The server rule is outermost, so it runs before the app starts and outlives the compose
     * rule.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(standIn).around(ComposeQuiet()).around(rule)
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closing the activity clears its view model, which stops its loops before the next test. */
    @org.junit.After
    fun closeActivity() {
        // scenario stays null when a test fails before launching.
        scenario?.close()
    }

    /** Starts the app as the launcher does, once the server and its setting are in place. */
    private fun launch() {
        // androidx keeps its first Application in a static view-model factory; each test has its own.
        Class.forName("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory").getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // onActivity runs at once, so activity is set before launch returns.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * The provider returns the view model the activity already holds, not a new one.
     */
    private val app get() = ViewModelProvider(activity)[AppViewModel::class.java]

    /** Lets app time pass (the splash, delays) while the server answers, until the condition holds. */
    private fun settle(condition: () -> Boolean = { !app.startupSplashVisible.value }) {
        // A 20-second wall-clock cap on the wait.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each pass moves the main looper 250 ms so the app's delays elapse; the sleep gives
            // the server's threads time to answer.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            Thread.sleep(25)
        }
        rule.waitForIdle()
        // On failure the message shows route, toast and splash state.
        assertTrue("the app did not settle: ${app.route.value} ${app.toast.value} ${app.startupSplashVisible.value}", condition())
    }

    private fun screenshot(name: String) {
        rule.waitForIdle()
        val view = activity.window.decorView
        // The bitmap takes the decor view's own size; drawing it needs the NATIVE graphics mode.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }

    private fun signInWithPassword(account: String) {
        launch()
        settle()
        screenshot("${tag()}-1-login")
        rule.onNodeWithText("账号密码").performClick()
        rule.onNodeWithText("账号").performTextReplacement(account)
        rule.onNodeWithText("密码").performTextReplacement("secret1")
        // More than one node carries this text; the first is clicked.
        rule.onAllNodesWithText("登录")[0].performClick()
        rule.waitForIdle()
        // The sign-in is done once the route has left the login and no splash shows.
        settle { app.route.value != AppRoute.LOGIN && !app.startupSplashVisible.value }
    }

    private fun tag() = if (activity.isV4Pad()) "pad" else "phone"

    @Test
    fun parentSignsInAndReachesHomeWithTheBottomBar() {
        standIn.server.registerMember("parent01", "parent")
        signInWithPassword("parent01")
        rule.onAllNodesWithText("家长总览")[0].assertExists()
        rule.onNodeWithText("首页").assertExists()
        screenshot("phone-2-parent-home")
    }

    @Test
    fun theServersStartupAdShowsOnTheSplash() {
        val server = standIn.server
        server.trustCertificate()
        val image = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(232, 150, 48)) }
        // A 360x640 single-colour PNG, sent base64-encoded in JSON.
        val png = java.io.ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.call("POST", "/_test/startup-ad", JSONObject().put("title", "春季成长营").put("image_base64", java.util.Base64.getEncoder().encodeToString(png)))
        launch()
        // The ad is checked while the splash still shows it.
        settle { app.startupAdImage.value != null }
        rule.onNodeWithText("春季成长营").assertExists()
        screenshot("phone-0-startup-ad")
        // After the splash the app lands on the login screen.
        settle()
        rule.onNodeWithText("账号密码").assertExists()
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun parentSignsInAndReachesHomeWithTheSidebarOnAPad() {
        standIn.server.registerMember("parent02", "parent")
        signInWithPassword("parent02")
        rule.onNodeWithText("成长计划 · Pad 空间").assertExists()
        // On a pad the sidebar stands in place of the bottom bar, so its home label is absent.
        assertTrue(rule.onAllNodesWithText("首页").fetchSemanticsNodes().isEmpty())
        screenshot("pad-2-parent-home")
    }

    @Test
    fun aChildInItsSleepPeriodSeesTheGate() {
        val server = standIn.server
        val zone = "Asia/Shanghai"
        // The child's timezone matches the calendar below, so the sleep period is in its local
        // time.
        val child = server.registerMember("child01", "child", timezone = zone)
        server.call("PUT", "/child/profile", JSONObject().put("nickname", "小叶").put("timezone", zone), child)
        val code = server.call("GET", "/child/profile", token = child).getJSONObject("data").getJSONObject("child").getString("binding_code")
        val parent = server.registerMember("parent03", "parent")
        val childId = server.call("POST", "/parent/children/bind", JSONObject().put("binding_code", code).put("nickname", "小叶"), parent)
            .getJSONObject("data").getJSONObject("child").getInt("id")
        // A sleep period that started an hour ago and ends in two hours, across midnight or not.
        val now = Calendar.getInstance(TimeZone.getTimeZone(zone))
        // Wraps around midnight: at 00:30, hhmm(-1) is (0 - 1 + 24) % 24 = 23, giving "23:30", and
        // hhmm(2) gives "02:30".
        fun hhmm(offsetHours: Int) = "%02d:%02d".format((now.get(Calendar.HOUR_OF_DAY) + offsetHours + 24) % 24, now.get(Calendar.MINUTE))
        server.call("PUT", "/parent/children/$childId/sleep-period", JSONObject().put("start_time", hhmm(-1)).put("end_time", hhmm(2)), parent)
        // Written before launch so the app opens in child mode.
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("ye_circle_preferences", 0).edit().putString("preferred_mode", "child").commit()
        signInWithPassword("child01")
        settle { app.sleepGate.value != null }
        rule.onNodeWithText("家长入口").assertExists()
        screenshot("phone-2-child-sleep-gate")
    }
}
