/*
 * Lists the states of the team invitation flow as a sealed hierarchy, so a when over them can be
 * exhaustive. AuthenticationRequired through Submitting carry the invitation preview, Waiting
 * holds the request id and team name, and the result and failure states carry only a message.
 */
package ru.elmevio.task.invitation

import ru.elmevio.task.team.TeamInvitationPreview

sealed interface InvitationFlowState {
    data object Loading : InvitationFlowState
    data object NoInvite : InvitationFlowState
    data class AuthenticationRequired(val preview: TeamInvitationPreview) : InvitationFlowState
    data class ProfileRequired(val preview: TeamInvitationPreview) : InvitationFlowState
    data class ReadyToSubmit(val preview: TeamInvitationPreview) : InvitationFlowState
    data class Submitting(val preview: TeamInvitationPreview) : InvitationFlowState
    data class Waiting(val requestId: String, val teamName: String) : InvitationFlowState
    data class MembershipResult(val message: String) : InvitationFlowState
    data class RecoverableFailure(val message: String) : InvitationFlowState
    data class TerminalFailure(val message: String) : InvitationFlowState
    data object Completed : InvitationFlowState
}
