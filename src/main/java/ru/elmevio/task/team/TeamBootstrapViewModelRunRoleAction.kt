/*
 * Runs a role-changing action, reloads membership from the repository, and merges it into state
 * through the role management policy. It then ensures the realtime subscription for the resulting
 * scope. An exception from any of these steps is passed to handleTeamActionFailure with the
 * operation name.
 */
package ru.elmevio.task.team

import kotlinx.coroutines.flow.update

suspend fun TeamBootstrapViewModel.runRoleAction(
    operation: String,
    successMessage: String,
    action: suspend () -> Unit,
) {
    runCatching {
        action()
        val membershipState = repository.loadCurrentMembershipState()
        // A non-active membership throws IllegalStateException here, which skips both the state
        // update and the subscription.
        check(membershipState is TeamMembershipState.ActiveMembership) {
            "Role action did not return an active membership"
        }
        _state.update { current ->
            TeamRoleManagementPolicy.afterSuccess(
                state = current,
                authoritativeMembership = membershipState,
                message = successMessage,
            )
        }
        ensureRealtimeSubscription(TeamRefreshPolicy.realtimeScope(membershipState))
    }.onFailure { throwable ->
        handleTeamActionFailure(operation, throwable)
    }
}
