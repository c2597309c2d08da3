/*
 * Exposes viewModel.selectNewTaskPriority as a (TaskPriority) -> Unit, so a priority picker can
 * report a choice without a reference to the view model.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Takes the model priority type by full name, and the value is forwarded unchanged.
 */
private class SelectNewTaskPriorityRef(private val viewModel: ElmevioTaskViewModel): (
        ru.elmevio.task.model.TaskPriority,
) -> Unit {
    override fun invoke(priority: ru.elmevio.task.model.TaskPriority) =
        viewModel.selectNewTaskPriority(priority)
}
