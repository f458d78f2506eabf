// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a device token comes only from the
// FCM service, which can't be reached from here, so the token task fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forException(IllegalStateException("FCM is not reachable"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
