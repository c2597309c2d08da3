// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. No RuStore service or push server runs here: push is reported available
// with a token of the stand-in's own, and a message comes only when the host delivers one to the app's service.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

/** The app's subclass receives tokens and messages; the stand-in never delivers any by itself. */
abstract class RuStoreMessagingService : Service() {
    open fun onNewToken(token: String) = Unit
    open fun onMessageReceived(message: RemoteMessage) = Unit
    open fun onDeletedMessages() = Unit
    open fun onError(errors: List<RuStorePushClientException>) = Unit
    override fun onBind(intent: Intent?): IBinder? = null
}
