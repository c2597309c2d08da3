/*
 * Grants the leader role to memberId when enabled is true and revokes it otherwise, through the
 * view model's repository.
 */
package ru.elmevio.task.team

internal class UpdateMemberLeaderAction(
    private val enabled: Boolean,
    private val viewModel: TeamBootstrapViewModel,
    private val memberId: String
) {
        suspend operator fun invoke() {
            if (enabled) viewModel.repository.grantLeader(memberId) else viewModel.repository.revokeLeader(memberId)
        }
}
