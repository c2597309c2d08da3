/*
 * Callable object usable as a (Date?) -> Unit; passes the date, null included, straight to
 * updateBirthday.
 */
package ru.elmevio.task.ui

import java.util.Date
import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class UpdateBirthdayAction(
    private val viewModel: ElmevioTaskViewModel,
) : (Date?) -> Unit {
    override fun invoke(value: Date?) {
        viewModel.updateBirthday(value)
    }
}
