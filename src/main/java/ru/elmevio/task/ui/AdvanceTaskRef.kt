/*
 * Adapts ElmevioTaskViewModel.advanceTask to a (String) -> Unit callback that takes a task id.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * This object returns nothing, so advance results are visible only through view model state.
 */
private class AdvanceTaskRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(taskId: String) =
        viewModel.advanceTask(taskId)
}
