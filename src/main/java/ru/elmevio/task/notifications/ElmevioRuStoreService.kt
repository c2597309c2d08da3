/*
 * Does the same job for the RuStore push channel, forwarding tokens and message data to PushBridge
 * under the "rustore" tag.
 */
package ru.elmevio.task.notifications

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class ElmevioRuStoreService : RuStoreMessagingService() {
    override fun onNewToken(token: String) { PushBridge.token(this, "rustore", token) }
    /**
     * A null data map is passed on as an empty map.
     */
    override fun onMessageReceived(message: RemoteMessage) { PushBridge.message(this, "rustore", message.data.orEmpty()) }
    override fun onDeletedMessages() { NotificationRuntime.get(this).requestSync() }
    /**
     * Client errors are ignored.
     */
    override fun onError(errors: List<RuStorePushClientException>) = Unit
}
