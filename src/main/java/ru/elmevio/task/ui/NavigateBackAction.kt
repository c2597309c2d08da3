package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Same call as NavigateBackFromProfileAction; both invoke viewModel.navigateBack.
 */
internal class NavigateBackAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateBack()
    }
}
