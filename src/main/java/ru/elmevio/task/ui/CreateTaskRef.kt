/*
 * Wraps the view model's task creation as a no-argument function value.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

private class CreateTaskRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.createTask()
}
