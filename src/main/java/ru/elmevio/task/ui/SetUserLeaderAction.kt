/*
 * Callable object usable as a (String, Boolean) -> Unit; passes userId and value unchanged to
 * setUserLeader.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class SetUserLeaderAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(userId: String, value: Boolean) {
        viewModel.setUserLeader(userId, value)
    }
}
