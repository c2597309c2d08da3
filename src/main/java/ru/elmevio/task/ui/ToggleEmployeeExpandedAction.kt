/*
 * Callable object usable as a (String) -> Unit; passes the userId unchanged to
 * toggleEmployeeExpanded.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class ToggleEmployeeExpandedAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String) -> Unit {
    override fun invoke(userId: String) {
        viewModel.toggleEmployeeExpanded(userId)
    }
}
