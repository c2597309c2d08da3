/*
 * Callable object usable as a (String) -> Unit; passes the join request id straight to
 * rejectJoinRequest.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class RejectJoinRequestAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.rejectJoinRequest(id)
    }
}
