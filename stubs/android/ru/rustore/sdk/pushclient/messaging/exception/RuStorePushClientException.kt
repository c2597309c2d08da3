// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. There is no RuStore service on this machine, so push is reported
// unavailable and the app falls back to its "local" transport.
package ru.rustore.sdk.pushclient.messaging.exception

open class RuStorePushClientException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
