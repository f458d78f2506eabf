/*
 * Creates the high-importance parent-event channel and clears posted notifications; Android allows
 * creating an existing channel again without resetting importance the user has changed.
 */
package com.draritro.yecircle

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationManagerCompat

object AndroidPushNotifications {
    fun ensureChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "parent_events",
            "家长提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "孩子上线、任务、积分和 VIP 状态提醒"
            setShowBadge(true)
        }
        notificationManager?.createNotificationChannel(channel)
    }

    fun clearParentEventNotifications(context: Context) {
        // cancelAll removes every notification this app has posted, not only parent-event ones.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
