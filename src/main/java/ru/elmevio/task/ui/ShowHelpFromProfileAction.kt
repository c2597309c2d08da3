/*
 * Makes showHelp available as a no-argument callback object; because the class is internal, any
 * code in this module can use it.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Calls the same showHelp as ShowHelpAction, so both give identical behaviour.
 */
internal class ShowHelpFromProfileAction(private val viewModel: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke() = viewModel.showHelp()
}
