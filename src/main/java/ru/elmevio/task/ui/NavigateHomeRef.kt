/*
 * Wraps viewModel.navigateHome as a () -> Unit callback. Each invoke makes exactly one call.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Holds no navigation state, and each call defers to the view model.
 */
private class NavigateHomeRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.navigateHome()
}
