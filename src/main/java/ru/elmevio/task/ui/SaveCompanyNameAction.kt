/*
 * Callable object usable as a () -> Unit; forwards each call to saveCompanyName.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class SaveCompanyNameAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveCompanyName()
    }
}
