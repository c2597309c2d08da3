/*
 * Forwards each edited phone string to the view model's updatePhone as a callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class UpdatePhoneRef(private val receiver: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(phone: String) = receiver.updatePhone(phone)
}
