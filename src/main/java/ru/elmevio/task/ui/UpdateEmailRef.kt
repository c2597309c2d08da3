/*
 * Turns the view model's updateEmail into a (String) -> Unit callback, passing each value on in
 * one call.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The email string is forwarded raw; any format checking is left to the view model.
 */
private class UpdateEmailRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(email: String) =
        viewModel.updateEmail(email)
}
