/*
 * Models the outcomes of resolving the current user's team membership: loading, missing session or
 * profile, no membership, a pending or rejected join request, failures with a message, and an
 * active membership carrying the team, roles, members, pending requests and invitations.
 */
package ru.elmevio.task.team

sealed interface TeamMembershipState {
    data object Loading : TeamMembershipState
    data object SessionRequired : TeamMembershipState
    data object ProfileIncomplete : TeamMembershipState
    data object NoAccessibleMembership : TeamMembershipState
    /**
     * Unlike Rejected, this state also keeps the teamId of the requested team.
     */
    data class PendingApproval(
        val requestId: String,
        val teamId: String,
        val teamName: String,
    ) : TeamMembershipState
    data class Rejected(
        val requestId: String,
        val teamName: String,
    ) : TeamMembershipState
    data class AccessUnavailable(val message: String) : TeamMembershipState
    data class LoadFailed(val message: String) : TeamMembershipState
    /**
     * The trailing fields default to empty, so this state can be built from team, roles, members,
     * requests and invitations alone.
     */
    data class ActiveMembership(
        val team: TeamSummary,
        val roles: Set<TeamRole>,
        val members: List<TeamMemberSummary>,
        val pendingJoinRequests: List<PendingTeamJoinRequest>,
        val invitations: List<TeamInvitationSummary>,
        val currentUserId: String = "",
        val adminIds: Set<String> = emptySet(),
        val leaderIds: Set<String> = emptySet(),
        val leaderMemberIds: Map<String, Set<String>> = emptyMap(),
        val knownProfiles: List<TeamMemberSummary> = emptyList(),
    ) : TeamMembershipState
}
