/*
 * Serializable payload pairing a team id with a list of invitation rows.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class ListTeamInvitationsResponse(
    val teamId: String,
    val invitations: List<TeamInvitationRow>,
)
