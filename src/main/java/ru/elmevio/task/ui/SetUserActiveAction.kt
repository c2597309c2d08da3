/*
 * Callable object usable as a (String, Boolean) -> Unit; passes userId and value unchanged to
 * setUserActive.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class SetUserActiveAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(userId: String, value: Boolean) {
        viewModel.setUserActive(userId, value)
    }
}
