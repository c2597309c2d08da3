package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Each call forwards straight to the view model, with no state kept here.
 */
private class ShowAccountSettingsRef23(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel::showAccountSettings.invoke()
}
