/*
 * Forwards a picked date, or null, to the view model's updateBirthday as a callback.
 */
package ru.elmevio.task.ui

import java.util.Date
import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class UpdateBirthdayRef(private val receiver: ElmevioTaskViewModel) : (Date?) -> Unit {
    override fun invoke(date: Date?) = receiver.updateBirthday(date)
}
