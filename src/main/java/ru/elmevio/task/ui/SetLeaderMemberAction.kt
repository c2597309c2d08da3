/*
 * Callable object usable as a (String, String, Boolean) -> Unit; passes leaderId, memberId and
 * value to setLeaderMember in that order.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class SetLeaderMemberAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String, String, Boolean) -> Unit {
    override fun invoke(leaderId: String, memberId: String, value: Boolean) {
        viewModel.setLeaderMember(leaderId, memberId, value)
    }
}
