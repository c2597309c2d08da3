/*
 * Callable object usable as a () -> Unit; forwards to navigateBack, the same call
 * NavigateBackAction makes.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class NavigateBackFromProfileAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateBack()
    }
}
