// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. No RuStore service or push server runs here: push is reported available
// with a token of the stand-in's own, and a message comes only when the host delivers one to the app's service.
package ru.rustore.sdk.pushclient.messaging.model

/** A push message as delivered to [ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService]. */
data class RemoteMessage(
    val messageId: String? = null,
    val data: Map<String, String> = emptyMap(),
)
