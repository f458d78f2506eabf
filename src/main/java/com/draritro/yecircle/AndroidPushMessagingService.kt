/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored, then announced with an in-app
 * broadcast. Each incoming message becomes a high-priority notification that opens MainActivity
 * with the event type, event id and child id as extras. Title and body come from the notification
 * payload first, then the data payload, then fixed defaults. The channel is requested on service
 * start and again before each post.
 */
package com.draritro.yecircle

import android.Manifest
import android.content.Intent
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AndroidPushMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        AndroidPushNotifications.ensureChannel(this)
    }

    override fun onNewToken(token: String) {
        AndroidPushRegistration.storeToken(applicationContext, token)
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(Intent(AndroidPushRegistration.ACTION_TOKEN_UPDATED).setPackage(packageName))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        val data = message.data

        // Blank strings count as missing, so a blank notification title falls through to the data
        // field.
        val title = notification?.title?.takeIf(String::isNotBlank)
            ?: data["title"]?.takeIf(String::isNotBlank)
            ?: "叶小圈提醒"

        val body = notification?.body?.takeIf(String::isNotBlank)
            ?: data["body"]?.takeIf(String::isNotBlank)
            ?: "家长空间有新的提醒"

        showNotification(title, body, data)
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        // On Android 13 and later, the notification is silently skipped when the runtime
        // permission is not granted.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        AndroidPushNotifications.ensureChannel(this)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("push_event_type", data["event_type"].orEmpty())
            putExtra("push_event_id", data["event_id"].orEmpty())
            putExtra("push_child_id", data["child_id"].orEmpty())
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            data["event_id"]?.toIntOrNull() ?: (System.currentTimeMillis() and 0x7fffffffL).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "parent_events")
            .setSmallIcon(R.drawable.ic_stat_push)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Any exception thrown by notify is swallowed.
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(data["event_id"]?.toIntOrNull() ?: (System.currentTimeMillis() and 0x7fffffffL).toInt(), notification)
        }
    }
}
