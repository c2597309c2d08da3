/*
 * Wraps showCompanySettings in a () -> Unit object, so callers can hold and pass the view model
 * call as an ordinary callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Targets the same view model method as the other company settings forwarder.
 */
private class ShowCompanySettingsFromTasksRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showCompanySettings()
}
