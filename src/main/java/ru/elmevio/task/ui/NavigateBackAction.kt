package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Same call as NavigateBackFromProfileAction; both invoke viewModel.navigateBack.
 * Callable object usable as a () -> Unit; forwards to navigateBack.
 */
internal class NavigateBackAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateBack()
    }
}
