/*
 * Each invocation calls showHelp exactly once on the held view model; the class is private, so
 * only this file can create it.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The wrapped view model is fixed at construction because the property is val.
 */
private class ShowHelpFromUsersRef(private val viewModel: ElmevioTaskViewModel): () -> Unit {
    override fun invoke() =
        viewModel.showHelp()
}
