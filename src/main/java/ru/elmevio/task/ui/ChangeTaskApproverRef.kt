/*
 * Adapts ElmevioTaskViewModel.changeTaskApprover to a (String, String?) -> Unit callback that
 * takes a task id and an approver that may be null.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * A null approver is passed through unchanged rather than rejected or replaced here.
 */
private class ChangeTaskApproverRef(private val viewModel: ElmevioTaskViewModel): (String, String?) ->
Unit {
    override fun invoke(taskId: String, approver: String?) =
        viewModel.changeTaskApprover(taskId, approver)
}
