package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * No-argument callback forwarding to viewModel.showHelp; nothing else happens here.
 * Callable object usable as a () -> Unit; forwards straight to showHelp.
 */
internal class ShowHelpAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showHelp()
    }
}
