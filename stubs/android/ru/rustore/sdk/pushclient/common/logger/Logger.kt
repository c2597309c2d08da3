// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. No RuStore service or push server runs here: push is reported available
// with a token of the stand-in's own, and a message comes only when the host delivers one to the app's service.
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
