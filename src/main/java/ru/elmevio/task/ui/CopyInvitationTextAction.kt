/*
 * Callable object usable as a () -> Unit; forwards each call to copyInvitationText.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class CopyInvitationTextAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.copyInvitationText()
    }
}
