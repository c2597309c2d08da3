/*
 * Assigns memberId to leaderId when assigned is true, otherwise removes that pairing, through a
 * single call on the view model's repository.
 */
package ru.elmevio.task.team

internal class UpdateLeaderMemberAction(
    private val assigned: Boolean,
    private val viewModel: TeamBootstrapViewModel,
    private val leaderId: String,
    private val memberId: String
) {
        suspend operator fun invoke() {
            if (assigned) viewModel.repository.assignLeaderMember(leaderId, memberId)
            else viewModel.repository.removeLeaderMember(leaderId, memberId)
        }
}
