/*
 * Turns the view model's updatePassword into a (String) -> Unit callback, passing each value on in
 * one call.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The password is handed straight on and is never stored in this object.
 */
private class UpdatePasswordRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(password: String) =
        viewModel.updatePassword(password)
}
