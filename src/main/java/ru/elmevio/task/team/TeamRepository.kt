/*
 * Declares the team operations the app needs as suspending calls: membership state, team creation
 * and renaming, invitations, join requests, admin and leader roles, leader-member links, the
 * user's own profile, planning times and account deletion. The one exception is the non-suspending
 * membershipChanges, which hands back a Flow of realtime events. No implementation appears here.
 */
package ru.elmevio.task.team

import kotlinx.coroutines.flow.Flow
import ru.elmevio.task.model.PlanningTimes

interface TeamRepository {
    suspend fun loadCurrentMembershipState(): TeamMembershipState
    suspend fun createTeam(name: String): CreateTeamResult
    suspend fun renameTeam(name: String): RenameTeamResult
    suspend fun createTeamInvitation(): CreateTeamInvitationResult
    /**
     * Returns Unit, so the caller learns the rotated state only by loading it again, for example
     * through listTeamInvitations.
     */
    suspend fun rotateTeamInvitation()
    suspend fun listTeamInvitations(): List<TeamInvitationSummary>
    suspend fun revokeTeamInvitation(invitationId: String)
    suspend fun previewTeamInvitation(token: String): TeamInvitationPreview
    suspend fun submitJoinRequestByInvitation(token: String): SubmitInvitationJoinRequestResult
    suspend fun loadInvitationRequest(invitationId: String): InvitationRequestState
    suspend fun listPendingJoinRequestsAdmin(): List<PendingTeamJoinRequest>
    suspend fun approveJoinRequest(requestId: String): JoinRequestDecisionResult
    suspend fun rejectJoinRequest(requestId: String): JoinRequestDecisionResult
    suspend fun grantAdmin(userId: String): TeamRoleChangeResult
    suspend fun revokeAdmin(userId: String): TeamRoleChangeResult
    suspend fun grantLeader(userId: String): TeamRoleChangeResult
    suspend fun revokeLeader(userId: String): TeamRoleChangeResult
    suspend fun assignLeaderMember(leaderId: String, memberId: String): LeaderMemberChangeResult
    suspend fun removeLeaderMember(leaderId: String, memberId: String): LeaderMemberChangeResult
    /**
     * Only birthday is nullable; surname and phone must always be given.
     */
    suspend fun updateMyProfile(surname: String, phone: String, birthday: String?): UpdateMyProfileResult
    suspend fun getMyPlanningTimes(): PlanningTimes
    /**
     * Returns PlanningTimes, which callers can keep instead of the value they passed in.
     */
    suspend fun setMyPlanningTimes(value: PlanningTimes): PlanningTimes
    suspend fun deleteMyAccount(): DeleteMyAccountResult
    /**
     * Does not suspend; events arrive by collecting the returned Flow for the given scope.
     */
    fun membershipChanges(scope: TeamRealtimeScope): Flow<TeamRealtimeEvent>
}
