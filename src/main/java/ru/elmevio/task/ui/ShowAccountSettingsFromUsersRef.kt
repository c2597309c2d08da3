/*
 * Turns the view model's showAccountSettings into a callable object with no parameters, so it can
 * serve as a callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Each call forwards straight to the view model, with no state kept here.
 */
private class ShowAccountSettingsFromUsersRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showAccountSettings()
}
