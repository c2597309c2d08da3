/*
 * No-op logger for the RuStore push client. Both factory methods return this same singleton, and
 * every log level discards its message and throwable, so the SDK logs nothing through it.
 */
package ru.elmevio.task.notifications

import ru.rustore.sdk.pushclient.common.logger.Logger

internal object SilentPushLogger : Logger {
    override fun createLogger(tag: Any): SilentPushLogger = this
    override fun createLogger(tag: String): SilentPushLogger = this
    override fun verbose(message: String, throwable: Throwable?) = Unit
    override fun debug(message: String, throwable: Throwable?) = Unit
    override fun info(message: String, throwable: Throwable?) = Unit
    override fun warn(message: String, throwable: Throwable?) = Unit
    override fun error(message: String, throwable: Throwable?) = Unit
}
