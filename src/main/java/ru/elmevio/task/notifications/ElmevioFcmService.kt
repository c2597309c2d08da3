/*
 * Forwards Firebase Cloud Messaging callbacks to PushBridge, tagging new tokens and message data
 * with "fcm".
 */
package ru.elmevio.task.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ElmevioFcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { PushBridge.token(this, "fcm", token) }
    override fun onMessageReceived(message: RemoteMessage) { PushBridge.message(this, "fcm", message.data) }
    /**
     * When messages were dropped, the runtime is asked to sync instead.
     */
    override fun onDeletedMessages() { NotificationRuntime.get(this).requestSync() }
}
