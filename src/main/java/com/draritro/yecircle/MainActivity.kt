/*
 * Hosts the app's Compose UI and forwards activity lifecycle events to one shared AppViewModel.
 * onCreate applies the orientation rule, ensures the push notification channel exists and sets the
 * themed root content. Between onStart and onStop, a receiver listens for the push-token-updated
 * action and asks the view model to resync push registration. onResume refreshes orientation and
 * phone permissions and reports the app as foregrounded, and onPause reports it as backgrounded.
 */
package com.draritro.yecircle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private val app: AppViewModel by viewModels()
    /**
     * Tracks registration so onStart never registers the receiver twice and onStop only
     * unregisters it when it is registered, since unregistering an unregistered receiver throws.
     */
    private var pushTokenReceiverRegistered = false

    private val pushTokenUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AndroidPushRegistration.ACTION_TOKEN_UPDATED) {
                app.syncAndroidPushRegistration()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enforceV4DeviceOrientation()
        AndroidPushNotifications.ensureChannel(this)
        setContent {
            YeCircleTheme {
                YeCircleRoot(app)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!pushTokenReceiverRegistered) {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver.
            ContextCompat.registerReceiver(
                this,
                pushTokenUpdatedReceiver,
                IntentFilter(AndroidPushRegistration.ACTION_TOKEN_UPDATED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            pushTokenReceiverRegistered = true
        }
    }

    override fun onStop() {
        if (pushTokenReceiverRegistered) {
            unregisterReceiver(pushTokenUpdatedReceiver)
            pushTokenReceiverRegistered = false
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        enforceV4DeviceOrientation()
        app.refreshPhonePermissions()
        app.handleAppForegrounded()
    }

    override fun onPause() {
        // Runs before super.onPause so the view model hears about backgrounding while the activity
        // is still resumed.
        app.handleAppBackgrounded()
        super.onPause()
    }
}
