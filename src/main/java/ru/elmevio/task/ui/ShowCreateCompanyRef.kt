/*
 * Adapts the view model's showCreateCompany call into a no-argument callback object.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class ShowCreateCompanyRef(private val receiver: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.showCreateCompany()
}
