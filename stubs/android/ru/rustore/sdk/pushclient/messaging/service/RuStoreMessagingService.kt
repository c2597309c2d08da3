// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. There is no RuStore service on this machine, so push is reported
// unavailable and the app falls back to its "local" transport.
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
