package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Same target as ShowCompanySettingsFromProfileAction; both call viewModel.showCompanySettings.
 * Callable object usable as a () -> Unit; forwards to showCompanySettings.
 */
internal class ShowCompanySettingsAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showCompanySettings()
    }
}
