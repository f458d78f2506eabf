package com.draritro.yecircle

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private lateinit var server: V4StandIn
    private lateinit var family: Family
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        server = V4StandIn()
        family = Family(server)
    }

    @After
    fun stop() = server.close()

    /** Lets the main looper's clock run, for the app's own delays (polling). */
    private fun awaitWithClock(condition: () -> Boolean) {
        // 400 rounds of 250 ms give up to 100 s of looper time, but only about 4 s of sleeping.
        repeat(400) {
            // idleFor moves the main looper's clock forward, so delayed posts such as the app's
            // polling actually run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (condition()) return
            // The short real sleep gives work on other threads, such as server calls, time to
            // finish.
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun screenTimeIsReadUploadedAndSettledAgainstTheRule() {
        val now = System.currentTimeMillis()
        val usage = context.getSystemService(UsageStatsManager::class.java)!!
        val game = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName("com.example.game").setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now - 60_000)
            .setTotalTimeInForeground(45 * 60_000L).build()
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, game)
        // Without usage access allowed, the app cannot read these stats.
        shadowOf(context.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        family.givePoints(20)
        server.call("PUT", "/parent/children/${family.childId}/device-usage-rule",
            JSONObject().put("enabled", true).put("daily_limit_minutes", 30).put("deduction_points", 5).put("excluded_apps", JSONArray()), family.parentToken)
        val child = family.signIn(UserRole.CHILD)
        child.collectUsageIfNeeded(force = true)
        awaitMain(state = { "${child.toast.value} ${child.screenTimeAuthorized.value} ${usage.queryAndAggregateUsageStats(now - 86_400_000, now).keys}" }) {
            child.screenTime.value.applications.any { it.identifier == "com.example.game" }
        }
        assertEquals(45 * 60, child.screenTime.value.totalActivitySeconds)
        // The page sync settles the day: over the 30-minute limit costs 5 points, once.
        repeat(2) {
            // The flag is written by the coroutine and polled by awaitMain.
            var settled: Boolean? = null
            child.viewModelScope.launch { settled = child.synchronizeChildUsageBeforeEvaluation(force = true) }
            awaitMain(state = { child.toast.value }) { settled == true }
        }
        child.loadChildData()
        awaitMain { child.childAccounts.value.points == 15.0 }
        val footprint = server.call("GET", "/parent/children/${family.childId}/workspace?tab=footprint", token = family.parentToken)
        assertEquals(45 * 60, footprint.getJSONObject("data").getJSONObject("device_usage").getInt("total_activity_seconds"))
    }

    @Test
    fun anUpdateFromTheServerIsDownloadedCheckedAndHandedToTheInstaller() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        server.call("POST", "/_test/app-release", JSONObject().put("version_name", "4.2.0").put("version_code", 300)
            .put("release_notes", "更稳定的同步").put("apk_base64", java.util.Base64.getEncoder().encodeToString(apk)))
        val parent = family.signIn(UserRole.PARENT)
        parent.checkForAppUpdate(force = true)
        awaitMain { parent.appUpdateState.value is AppUpdateState.Available }
        val info = (parent.appUpdateState.value as AppUpdateState.Available).info
        assertEquals("4.2.0", info.versionName)
        // Installing from unknown sources is off: the download waits for it.
        parent.downloadAndInstallAppUpdate()
        awaitMain { parent.appUpdateState.value is AppUpdateState.PermissionRequired }
        // The whole file, all 200,000 bytes, is downloaded before the installer permission is
        // asked for.
        assertEquals(apk.size.toLong(), parent.pendingAppUpdateFile!!.length())
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Coming back to the foreground checks the permission again and continues to the install.
        parent.handleAppForegrounded()
        awaitMain { parent.appUpdateState.value is AppUpdateState.Installing }
        // This drains every started activity and keeps the last VIEW intent, the one that opens
        // the installer.
        val installer = generateSequence { shadowOf(context).nextStartedActivity }.last { it.action == android.content.Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A file whose hash is not the manifest's is refused and deleted.
        val bad = info.copy(versionCode = 301, sha256 = "0".repeat(64))
        assertThrows(IllegalStateException::class.java) { runBlocking { AppUpdateClient.download(context, bad) {} } }
        assertFalse(java.io.File(context.cacheDir, "updates/yecircle-301.apk").exists())
    }

    @Test
    fun aPushMessageIsShownAndANewTokenRegistersTheSignedInParentsDevice() {
        // The permission is granted so the service is allowed to post the notification.
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(AndroidPushMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "任务完成", "body" to "小叶完成了整理房间", "event_id" to "42")))
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("parent_events", posted.channelId)
        assertEquals("任务完成", posted.extras.getString("android.title"))
        // The host's part: the app's Firebase project, with stand-in options, as FirebaseInitProvider sets it up.
        FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("stand-in").setApiKey("stand-in").build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val parent = ViewModelProvider(activity)[AppViewModel::class.java]
        // Parent mode is saved before login, so login lands on the parent home.
        parent.prefs.edit().putString("preferred_mode", "parent").commit()
        // With the default empty suffix, the family's parent account is "mom".
        parent.login("mom", "secret1")
        awaitMain { parent.route.value == AppRoute.PARENT_HOME }
        fun devices() = server.call("GET", "/_test/push-devices").getJSONObject("data").getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it) } }
        // No device is registered until a token arrives.
        assertTrue(devices().isEmpty())
        // FCM hands the app a token; the app registers it for the signed-in parent.
        service.onNewToken("token-1")
        // The parent's member id, read with the family's parent token, is matched against the
        // device row.
        val parentId = server.call("GET", "/auth/session", token = family.parentToken).getJSONObject("data").getJSONObject("member").getInt("id")
        awaitMain { devices().any { it.getString("device_token") == "token-1" && it.getInt("member") == parentId && it.getString("platform") == "android" } }
        parent.logout()
        // Logging out removes this device's registration.
        awaitMain { devices().isEmpty() }
    }

    @Test
    fun vipStaysOffUntilTheOrderIsPaid() {
        val parent = family.signIn(UserRole.PARENT)
        runBlocking { parent.loadVipPurchaseData() }
        val product = parent.vipCatalog.value.products.first()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        parent.startDomesticVipPurchase(activity, product, "alipay")
        awaitMain(state = { parent.toast.value }) { parent.toast.value == "支付宝支付未完成，请稍后重试" }
        // Five seconds of looper time let any polling run, and VIP must still be off while the
        // order is unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(parent.vipIsActive)
        server.call("POST", "/_test/orders/latest/paid")
        // awaitWithClock lets the app's polling see the order marked paid.
        awaitWithClock { parent.vipIsActive }
        // After payment the daily AI limit becomes 100, up from the 20 seen before VIP.
        awaitWithClock { parent.aiQuota.value.dailyLimit == 100 }
        // WeChat Pay needs the WeChat app, which this device does not have.
        parent.startDomesticVipPurchase(activity, product, "wechat")
        awaitMain { parent.toast.value == "未安装微信，无法使用微信支付" }
    }
}
