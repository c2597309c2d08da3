package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Implements the no-argument function type so it can serve as a callback.
 */
internal class NavigateHomeAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateHome()
    }
}
