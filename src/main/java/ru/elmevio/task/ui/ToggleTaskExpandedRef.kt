/*
 * Adapts the view model's toggleTaskExpanded to a (String) -> Unit callback, forwarding each id it
 * receives.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The task id is not checked here, and unknown ids go straight through.
 */
private class ToggleTaskExpandedRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(taskId: String) =
        viewModel.toggleTaskExpanded(taskId)
}
