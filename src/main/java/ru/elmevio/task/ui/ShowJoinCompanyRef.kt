/*
 * Adapts the view model's showJoinCompany call into a no-argument callback object.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class ShowJoinCompanyRef(private val receiver: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.showJoinCompany()
}
