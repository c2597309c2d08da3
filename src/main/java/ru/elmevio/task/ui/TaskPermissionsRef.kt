/*
 * Turns the view model into a (Task) -> TaskPermissions function, the shape of TasksScreen's
 * taskPermissions parameter. Nothing is cached, so each call asks the view model again.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Unlike the Unit forwarders, this returns whatever permissions the view model computes.
 */
private class TaskPermissionsRef(private val viewModel: ElmevioTaskViewModel): (
        ru.elmevio.task.model.Task,
) -> ru.elmevio.task.viewmodel.TaskPermissions {
    override fun invoke(task: ru.elmevio.task.model.Task) =
        viewModel.taskPermissions(task)
}
