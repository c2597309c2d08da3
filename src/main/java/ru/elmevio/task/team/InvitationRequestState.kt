/*
 * Serializable invitation request state: a required status string, with ids and team name
 * defaulting to null.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class InvitationRequestState(
    val status: String,
    val requestId: String? = null,
    val teamId: String? = null,
    val teamName: String? = null,
    val invitationId: String? = null
)
