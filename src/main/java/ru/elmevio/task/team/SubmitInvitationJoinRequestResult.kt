/*
 * Serializable join-request reply holding request, team and invitation identifiers, plus status.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class SubmitInvitationJoinRequestResult(
    val requestId: String,
    val teamId: String,
    val status: String,
    val invitationId: String
)
