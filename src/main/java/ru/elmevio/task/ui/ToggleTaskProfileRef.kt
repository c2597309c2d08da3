/*
 * Adapts toggleTaskProfile on the view model to a no-argument callback, with one forwarded call
 * per invoke.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * This is a toggle, so two calls in a row hand the view model two toggles.
 */
private class ToggleTaskProfileRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.toggleTaskProfile()
}
