/*
 * Adapts viewModel.navigateBack to a plain () -> Unit, so it can go anywhere a no-argument
 * callback is expected.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Back navigation is delegated entirely, with no guard for an empty history here.
 */
private class NavigateBackRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.navigateBack()
}
