/*
 * Wraps showAccountSettings as a () -> Unit value, so it can be held and passed like any plain
 * no-argument callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Calls the same view model method as the other account settings forwarder.
 */
private class ShowAccountSettingsFromTasksRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showAccountSettings()
}
