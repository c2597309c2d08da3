/*
 * Adapts the view model's submitJoinRequest call into a no-argument callback object.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class SubmitJoinRequestRef(private val receiver: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.submitJoinRequest()
}
