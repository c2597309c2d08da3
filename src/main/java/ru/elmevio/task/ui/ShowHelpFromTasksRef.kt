/*
 * Wraps showHelp in a () -> Unit object that can be handed to any code expecting a plain callback
 * with no arguments.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Behaves the same as the other help forwarder and calls the same view model method.
 */
private class ShowHelpFromTasksRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showHelp()
}
