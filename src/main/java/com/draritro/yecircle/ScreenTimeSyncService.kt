package com.draritro.yecircle

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the child's screen time uploaded while the app is away: a foreground service that syncs
 * every 15 minutes for as long as a child session and usage access exist, then stops itself.
 */
class ScreenTimeSyncService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AndroidPushNotifications.ensureChannel(this)
        // startForeground runs on every start command, before the started check. A repeated start
        // still raises the notification while the loop it already runs goes on.
        startForeground(NOTIFICATION_ID, notification())
        // The started flag keeps a second start command from launching a second sync loop in the
        // same service instance.
        if (!started) {
            started = true
            scope.launch {
                val api = V4Api(applicationContext)
                while (isActive) {
                    // The mode is read again on each pass, so switching the device to parent mode
                    // ends the loop within one interval.
                    val childMode = getSharedPreferences("ye_circle_preferences", MODE_PRIVATE)
                        .getString("preferred_mode", "parent") == "child"
                    // The first pass on which any condition fails ends the loop, and the service
                    // then stops itself.
                    if (!childMode || !api.hasSession || !AndroidScreenTimeSync.isUsageAccessGranted(this@ScreenTimeSyncService)) break
                    AndroidScreenTimeSync.sync(this@ScreenTimeSyncService, api, false)
                    // The wait is 15 minutes, 900,000 ms, between syncs.
                    delay(15 * 60 * 1000L)
                }
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification = NotificationCompat.Builder(this, "parent_events")
        .setSmallIcon(R.drawable.ic_stat_push)
        .setContentTitle("叶小圈")
        .setContentText("正在同步本机使用时间")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build()

    private companion object {
        const val NOTIFICATION_ID = 4101
    }
}
