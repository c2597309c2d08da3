/*
 * Callable object usable as a () -> Unit; forwards to showAccountSettings, the same call
 * ShowAccountSettingsAction makes.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class ShowAccountSettingsFromProfileAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showAccountSettings()
    }
}
