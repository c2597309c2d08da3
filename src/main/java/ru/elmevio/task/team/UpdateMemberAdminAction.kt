/*
 * Grants admin rights to memberId when enabled is true and revokes them otherwise, through the
 * view model's repository.
 */
package ru.elmevio.task.team

internal class UpdateMemberAdminAction(
    private val enabled: Boolean,
    private val viewModel: TeamBootstrapViewModel,
    private val memberId: String
) {
        suspend operator fun invoke() {
            if (enabled) viewModel.repository.grantAdmin(memberId) else viewModel.repository.revokeAdmin(memberId)
        }
}
