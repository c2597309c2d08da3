/*
 * Decides whether an admin may grant or revoke the admin and leader roles, or assign members to
 * leaders, and rebuilds the UI state once such an action ends. Each of the three decision
 * functions first requires the caller to hold ADMIN and then looks up profiles in knownProfiles. A
 * request that would not change anything yields NO_CHANGE. afterSuccess uses screenAfterRefresh to
 * move the user off team settings when the refreshed membership no longer grants ADMIN.
 */
package ru.elmevio.task.team

object TeamRoleManagementPolicy {
    fun canShowControls(membership: TeamMembershipState.ActiveMembership): Boolean =
        TeamRole.ADMIN in membership.roles

    fun adminDecision(
        membership: TeamMembershipState.ActiveMembership,
        targetUserId: String,
        grant: Boolean
    ): TeamRoleActionDecision {
        // The caller's own roles gate every decision, so a non-admin gets NOT_ADMIN before any
        // target is looked up.
        if (!canShowControls(membership)) return TeamRoleActionDecision.NOT_ADMIN
        val target = membership.knownProfiles.firstOrNull { it.id == targetUserId } ?: return TeamRoleActionDecision.MEMBER_UNAVAILABLE
        // Granting to a current admin or revoking from a non-admin is NO_CHANGE. This check comes
        // before the activity check, so a revoke from an inactive admin still goes ahead.
        if (grant == (targetUserId in membership.adminIds)) return TeamRoleActionDecision.NO_CHANGE
        // Only grants need an active, non-deleted target.
        if (grant && (!target.isActive || target.deletedAt != null)) return TeamRoleActionDecision.MEMBER_UNAVAILABLE
        // A revoke stops when no other active admin would remain.
        if (!grant && isLastActiveAdmin(membership, targetUserId)) return TeamRoleActionDecision.LAST_ACTIVE_ADMIN
        return TeamRoleActionDecision.ALLOWED
    }

    fun leaderDecision(
        membership: TeamMembershipState.ActiveMembership,
        targetUserId: String,
        grant: Boolean
    ): TeamRoleActionDecision {
        if (!canShowControls(membership)) return TeamRoleActionDecision.NOT_ADMIN
        val target = membership.knownProfiles.firstOrNull { it.id == targetUserId } ?: return TeamRoleActionDecision.MEMBER_UNAVAILABLE
        if (grant == (targetUserId in membership.leaderIds)) return TeamRoleActionDecision.NO_CHANGE
        if (grant && (!target.isActive || target.deletedAt != null)) return TeamRoleActionDecision.MEMBER_UNAVAILABLE
        // A member already assigned to some leader cannot become a leader
        if (grant && membership.leaderMemberIds.values.any { targetUserId in it }) {
            return TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE
        }
        return TeamRoleActionDecision.ALLOWED
    }

    fun leaderMemberDecision(
        membership: TeamMembershipState.ActiveMembership,
        leaderUserId: String,
        memberUserId: String,
        assign: Boolean
    ): TeamRoleActionDecision {
        if (!canShowControls(membership)) return TeamRoleActionDecision.NOT_ADMIN
        val leader = membership.knownProfiles.firstOrNull { it.id == leaderUserId }
        val member = membership.knownProfiles.firstOrNull { it.id == memberUserId }
        // Any failed condition maps to MEMBER_UNAVAILABLE, including a target member who is
        // already a leader or a leaderUserId that is not in leaderIds.
        val eligible = leader != null && member != null && leader.isActive && member.isActive &&
            leader.deletedAt == null && member.deletedAt == null && leaderUserId != memberUserId &&
            memberUserId !in membership.leaderIds && leaderUserId in membership.leaderIds
        if (!eligible) return TeamRoleActionDecision.MEMBER_UNAVAILABLE
        // In Kotlin, in binds tighter than ==, so assign is compared with current membership. A
        // leader with no map entry counts as having no members, so unassigning then gives
        // NO_CHANGE.
        return if (assign == memberUserId in membership.leaderMemberIds[leaderUserId].orEmpty()) {
            TeamRoleActionDecision.NO_CHANGE
        } else {
            TeamRoleActionDecision.ALLOWED
        }
    }

    /**
     * Only the other admins with an active, non-deleted profile are counted. For example, if
     * adminIds is {a, b} and b is deleted, none is left, so revoking a returns true and revoking b
     * returns false.
     */
    fun isLastActiveAdmin(membership: TeamMembershipState.ActiveMembership, targetUserId: String): Boolean =
        targetUserId in membership.adminIds && membership.adminIds.count { adminId ->
            adminId != targetUserId &&
                membership.knownProfiles.any { it.id == adminId && it.isActive && it.deletedAt == null }
        } == 0

    fun availableLeaderMembers(
        membership: TeamMembershipState.ActiveMembership,
        leaderUserId: String
    ): List<TeamMemberSummary> = membership.knownProfiles
        .asSequence()
        .filter {
            // Admins, leaders and the leader itself are left out. Members already assigned to this
            // or another leader stay in the list. The sort is stable, so equal surnames keep their
            // knownProfiles order.
            it.isActive && it.deletedAt == null && it.id != leaderUserId &&
                it.id !in membership.adminIds && it.id !in membership.leaderIds
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.surname })
        .toList()

    fun afterSuccess(
        state: TeamBootstrapUiState,
        authoritativeMembership: TeamMembershipState.ActiveMembership,
        message: String
    ): TeamBootstrapUiState {
        val isAdmin = TeamRole.ADMIN in authoritativeMembership.roles
        // Only TEAM_SETTINGS depends on ADMIN. Every other screen is kept.
        val screen = screenAfterRefresh(state.screen, authoritativeMembership)
        return state.copy(
            screen = screen,
            membership = authoritativeMembership,
            expandedRoleMemberId = state.expandedRoleMemberId?.takeIf { id -> authoritativeMembership.knownProfiles.any { it.id == id } },
            expandedSettingsSection = if (isAdmin) state.expandedSettingsSection else null,
            isBusy = false,
            message = message
        )
    }

    /**
     * The membership state is left as it was. Only the busy flag and the message change.
     */
    fun afterFailure(state: TeamBootstrapUiState, message: String): TeamBootstrapUiState =
        state.copy(
            isBusy = false,
            message = message
        )

    fun screenAfterRefresh(currentScreen: SupabaseTeamScreen, membership: TeamMembershipState.ActiveMembership): SupabaseTeamScreen =
        if (currentScreen == SupabaseTeamScreen.TEAM_SETTINGS && TeamRole.ADMIN !in membership.roles) SupabaseTeamScreen.TASKS else currentScreen

    const val lastAdminMessage = "В команде должен остаться хотя бы один активный администратор."
    const val inactiveMemberMessage = "Роль можно назначить только активному члену команды."
}
