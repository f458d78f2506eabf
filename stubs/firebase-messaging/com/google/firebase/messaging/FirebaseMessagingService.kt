// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not
// served here): the members that AndroidPushMessagingService overrides, as a plain Service. Messages
// reach it only when a caller (a test) hands one to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
