/*
 * Registers this device's Firebase push token with the backend through V4Api, keeping the last
 * known token in private shared preferences. registerIfPossible reads the saved token, asks
 * Firebase for the current one, saves it, unregisters the saved token if it differs, then
 * registers the current one. unregisterIfPossible works from the saved token alone. Errors are
 * swallowed and turned into false or a silent return.
 */
package com.draritro.yecircle

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object AndroidPushRegistration {
    const val ACTION_TOKEN_UPDATED = "com.draritro.yecircle.FCM_TOKEN_UPDATED"

    /**
     * Any exception while looking up Firebase apps counts as not configured.
     */
    fun configured(context: Context): Boolean = runCatching {
        FirebaseApp.getApps(context).isNotEmpty()
    }.getOrDefault(false)

    fun storeToken(context: Context, token: String) {
        if (token.isBlank()) return
        context.getSharedPreferences("ye_circle_push", Context.MODE_PRIVATE)
            .edit()
            .putString("android_fcm_token", token)
            .apply()
    }

    suspend fun registerIfPossible(context: Context, api: V4Api): Boolean {
        if (!configured(context) || !api.hasSession) return false
        val previous = context.getSharedPreferences("ye_circle_push", Context.MODE_PRIVATE)
            .getString("android_fcm_token", null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // A failed or empty fetch becomes "", so the saved token is used as the fallback two lines
        // below.
        val current = runCatching { currentToken() }.getOrDefault("").trim()
        if (current.isNotBlank()) storeToken(context, current)
        val token = current.ifBlank { previous.orEmpty() }.takeIf { it.isNotBlank() } ?: return false
        // Drop the stale registration when the device token has changed
        if (!previous.isNullOrBlank() && previous != token) {
            // A failed unregister is ignored so that registration still goes ahead.
            runCatching { api.unregisterPushDevice("android", previous) }
        }
        return runCatching {
            api.registerPushDevice(
                "android",
                token,
                "com.draritro.yecircle",
                "production",
            )
            true
        }.getOrDefault(false)
    }

    suspend fun unregisterIfPossible(context: Context, api: V4Api) {
        val token = context.getSharedPreferences("ye_circle_push", Context.MODE_PRIVATE)
            .getString("android_fcm_token", null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return
        runCatching { api.unregisterPushDevice("android", token) }
    }

    private suspend fun currentToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!continuation.isCompleted) {
                    continuation.resume(if (task.isSuccessful) task.result.orEmpty() else "")
                }
            }
    }
}
