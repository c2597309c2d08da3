/*
 * Wraps showJoinRequestsSettings in a () -> Unit object, so this single view model call can be
 * passed around and stored as a callback.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * This has no parameters, so each call forwards to the join requests action.
 */
private class ShowJoinRequestsSettingsRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showJoinRequestsSettings()
}
