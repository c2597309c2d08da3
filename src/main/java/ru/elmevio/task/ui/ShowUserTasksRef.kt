/*
 * Adapts showUserTasks to a (String) -> Unit callback: each call passes its one user id string
 * straight on to the view model.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Forwards the user id unchanged; this object keeps the view model reachable while held.
 */
private class ShowUserTasksRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(userId: String) =
        viewModel.showUserTasks(userId)
}
