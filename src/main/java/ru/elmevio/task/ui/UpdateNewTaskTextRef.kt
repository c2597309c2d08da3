/*
 * Adapts updateNewTaskText on the view model to a (String) -> Unit callback, one forwarded call
 * per invoke.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The text is passed through as is: no trimming or empty check here.
 */
private class UpdateNewTaskTextRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(text: String) =
        viewModel.updateNewTaskText(text)
}
