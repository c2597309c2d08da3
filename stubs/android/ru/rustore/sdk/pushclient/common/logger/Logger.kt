// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. There is no RuStore service on this machine, so push is reported
// unavailable and the app falls back to its "local" transport.
package ru.rustore.sdk.pushclient.common.logger

interface Logger {
    fun createLogger(tag: Any): Logger
    fun createLogger(tag: String): Logger
    fun verbose(message: String, throwable: Throwable? = null)
    fun debug(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun warn(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)
}
