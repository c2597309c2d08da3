package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Implements the no-argument function type so it can serve as a callback.
 * Callable object usable wherever a () -> Unit is expected; forwards to navigateHome.
 */
internal class NavigateHomeAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateHome()
    }
}
