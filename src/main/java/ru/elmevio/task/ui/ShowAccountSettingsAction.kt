package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Same target as ShowAccountSettingsFromProfileAction; both call viewModel.showAccountSettings.
 * Callable object usable as a () -> Unit; forwards to showAccountSettings.
 */
internal class ShowAccountSettingsAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showAccountSettings()
    }
}
