/*
 * Callable object usable as a () -> Unit; forwards each call to showRegistration.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class ShowRegistrationAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showRegistration()
    }
}
