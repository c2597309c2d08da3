/*
 * Serializable payload pairing a team id with a list of pending join request rows.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class ListPendingJoinRequestsAdminResponse(
    val teamId: String,
    val requests: List<PendingTeamJoinRequestRow>,
)
