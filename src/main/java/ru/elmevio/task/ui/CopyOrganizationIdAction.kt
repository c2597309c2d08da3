/*
 * Callable object usable as a () -> Unit; forwards each call to copyOrganizationId.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class CopyOrganizationIdAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.copyOrganizationId()
    }
}
