/*
 * Forwards each edited company name string to the view model's updateCompanyName as a callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class UpdateCompanyNameRef(private val receiver: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(name: String) = receiver.updateCompanyName(name)
}
