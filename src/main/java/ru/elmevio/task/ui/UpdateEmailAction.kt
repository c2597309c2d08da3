/*
 * Forwards each email string passed to it to the view model's email update.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class UpdateEmailAction(private val viewModel: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(email: String) = viewModel.updateEmail(email)
}
