/*
 * Turns viewModel.returnTask into a (String) -> Unit callback. The task id given to invoke is
 * forwarded untouched.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Mirrors the advance forwarder but targets the return action with the same task id.
 */
private class ReturnTaskRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(taskId: String) =
        viewModel.returnTask(taskId)
}
