/*
 * Adapts the view model's retryRestoreSession call into a no-argument callback object.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class RetryRestoreSessionRef(private val receiver: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.retryRestoreSession()
}
