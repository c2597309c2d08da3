package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * No-argument callback forwarding to viewModel.showHelp; nothing else happens here.
 */
internal class ShowHelpAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showHelp()
    }
}
