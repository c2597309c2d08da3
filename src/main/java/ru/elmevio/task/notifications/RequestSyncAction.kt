/*
 * Exposes runtime.requestSync as a no-argument callback, either as a class or as a bound
 * reference.
 */
package ru.elmevio.task.notifications



internal class RequestSyncAction(
    private val runtime: NotificationRuntime,
) : () -> Unit {
    override fun invoke() {
        runtime.requestSync()
    }
}

internal fun NotificationRuntime.requestSyncAction(): () -> Unit = this::requestSync
