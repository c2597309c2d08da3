/*
 * Forwards each edited organization id string to the view model's updateOrganizationId as a
 * callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class UpdateOrganizationIdRef(private val receiver: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.updateOrganizationId(id)
}
