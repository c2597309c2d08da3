package ru.elmevio.task.team

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.elmevio.task.team.TeamMembershipState.ActiveMembership
import ru.elmevio.task.team.TeamMembershipState.NoAccessibleMembership
import ru.elmevio.task.team.TeamMembershipState.Rejected

/**
 * Holds the team bootstrap screen state. Every role change is checked by TeamRoleManagementPolicy
 * before any repository call is made.
 */
class TeamBootstrapViewModel(
    application: Application,
    private val repository: TeamRepository,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
    /**
     * A private preferences file that records which rejected join request the user has dismissed.
     */
    private val preferences: SharedPreferences =
        application.getSharedPreferences("team_bootstrap_ui_state", android.content.Context.MODE_PRIVATE)

    fun updateMemberLeader(memberId: String, enabled: Boolean) {
        // Role changes apply only to an active membership. In any other state the call is ignored.
        val membership = _state.value.membership as? ActiveMembership ?: return
        when (TeamRoleManagementPolicy.leaderDecision(membership, memberId, enabled)) {
            // These outcomes return without a message and without a repository call.
            TeamRoleActionDecision.NO_CHANGE,
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> Unit
            TeamRoleActionDecision.NOT_ADMIN -> {
                showMessage("Недостаточно прав администратора.")
            }
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Роль можно назначить только активному члену команды.")
            }
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Руководителя нельзя назначить подчинённым другого руководителя.")
            }
            TeamRoleActionDecision.ALLOWED -> {
                launchRoleAction(
                    operation = if (enabled) "Grant leader" else "Revoke leader",
                    successMessage = if (enabled) "Руководитель назначен." else "Роль руководителя снята.",
                ) {
                    repository.updateMemberRole(memberId, TeamRole.LEADER, enabled)
                }
            }
        }
    }

    fun updateLeaderMember(leaderId: String, memberId: String, assigned: Boolean) {
        val membership = _state.value.membership as? ActiveMembership ?: return
        when (
            TeamRoleManagementPolicy.leaderMemberDecision(
                membership = membership,
                leaderId = leaderId,
                memberId = memberId,
                assigned = assigned,
            )
        ) {
            TeamRoleActionDecision.NO_CHANGE,
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> Unit
            TeamRoleActionDecision.NOT_ADMIN -> {
                showMessage("Недостаточно прав администратора.")
            }
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Выбранный член команды недоступен.")
            }
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Руководителя нельзя назначить подчинённым другого руководителя.")
            }
            TeamRoleActionDecision.ALLOWED -> {
                launchRoleAction(
                    operation = if (assigned) "Assign leader member" else "Remove leader member",
                    successMessage = if (assigned) {
                        "Член команды назначен руководителю."
                    } else {
                        "Член команды снят с руководителя."
                    },
                ) {
                    repository.updateLeaderMember(leaderId, memberId, assigned)
                }
            }
        }
    }

    fun createInvitation() {
        // The busy flag keeps two team actions from running at once. A second tap while one is
        // running is ignored.
        if (_state.value.isBusy) return
        val membership = _state.value.membership as? ActiveMembership ?: return
        // A non-admin's request is dropped here without any message.
        if (TeamRole.ADMIN !in membership.roles) return
        // Old invitation fields are cleared before the request. If it fails, no stale link remains
        // on screen.
        _state.update {
            it.copy(
                isBusy = true,
                statusMessage = null,
                invitationLink = null,
                invitationExpiresAt = null,
                invitationShareText = null,
            )
        }
        viewModelScope.launch {
            try {
                val invitation = repository.createTeamInvitation()
                // Only publish links built from a well-formed token.
                check(INVITATION_TOKEN_PATTERN.matches(invitation.token))
                // The membership is reloaded before the state changes. The refreshed membership,
                // the link and the cleared busy flag then appear in a single update.
                val refreshed = repository.loadCurrentMembershipState()
                _state.update {
                    it.copy(
                        membership = refreshed,
                        isBusy = false,
                        statusMessage = null,
                        invitationLink = "https://app.teamtasks.example/invite/" + invitation.token,
                        invitationExpiresAt = invitation.expiresAt,
                        invitationShareText = buildInvitationShareText(
                            invitation.teamName,
                            "https://app.teamtasks.example/invite/" + invitation.token,
                        ),
                    )
                }
            } catch (error: Throwable) {
                // This also catches the IllegalStateException thrown when the token check fails.
                // In that case no link is published.
                handleTeamActionFailure("Create invitation", error)
            }
        }
    }

    /**
     * Clears the share fields once they have been handled, so the same link is not offered again.
     */
    fun consumeInvitationShare() {
        _state.update {
            it.copy(
                invitationLink = null,
                invitationExpiresAt = null,
                invitationShareText = null,
            )
        }
    }

    fun rotateInvitation() {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, statusMessage = null) }
        viewModelScope.launch {
            try {
                repository.rotateTeamInvitation()
                // After rotation, any link still held in state is dropped along with its expiry
                // and share text.
                _state.update {
                    it.copy(
                        isBusy = false,
                        statusMessage = "Ссылка приглашения сменена.",
                        invitationLink = null,
                        invitationExpiresAt = null,
                        invitationShareText = null,
                    )
                }
            } catch (error: Throwable) {
                handleTeamActionFailure("Rotate invitation", error)
            }
        }
    }

    fun acknowledgeRejectedRequest() {
        // Does nothing unless the current membership is Rejected.
        val rejected = _state.value.membership as? Rejected ?: return
        // Saving the request id lets this rejection be recognised as already dismissed. apply()
        // writes asynchronously.
        preferences
            .edit()
            .putString("dismissed_join_request_id", rejected.requestId)
            .apply()
        // The state switches locally to NoAccessibleMembership without reloading from the
        // repository.
        _state.update {
            it.copy(
                membership = NoAccessibleMembership,
                statusMessage = null,
            )
        }
    }

    fun revokeInvitation(invitationId: String) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, statusMessage = null) }
        viewModelScope.launch {
            try {
                repository.revokeTeamInvitation(invitationId)
                refreshAfterAction("Приглашение отозвано.")
            } catch (error: Throwable) {
                handleTeamActionFailure("Revoke invitation", error)
            }
        }
    }

    /**
     * Approve and reject share one path and differ only in the approve flag.
     */
    fun approveJoinRequest(requestId: String) {
        decideJoinRequest(requestId = requestId, approve = true)
    }

    fun rejectJoinRequest(requestId: String) {
        decideJoinRequest(requestId = requestId, approve = false)
    }

}
