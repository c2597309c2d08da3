package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Callable object usable as a () -> Unit; forwards to showCompanySettings, the same call
 * ShowCompanySettingsAction makes.
 */
internal class ShowCompanySettingsFromProfileAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showCompanySettings()
    }
}
