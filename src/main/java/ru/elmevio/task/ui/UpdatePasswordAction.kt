/*
 * Forwards each password string passed to it to the view model's password update.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class UpdatePasswordAction(private val viewModel: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(password: String) = viewModel.updatePassword(password)
}
