/*
 * Invoking this object calls showCompanySettings once on the view model it was constructed with,
 * and does nothing more.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Takes no arguments and returns Unit, so callers get no result back.
 */
private class ShowCompanySettingsFromUsersRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showCompanySettings()
}
