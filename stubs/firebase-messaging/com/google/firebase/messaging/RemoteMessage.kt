// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data map and its optional
// notification title and body.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
