package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * Invitation preview returned from the server.
 *
 * @param invitationId invitation identifier.
 * @param teamName team name.
 * @param teamId optional team identifier.
 * @param status wire status (`active`, `used`, `expired`, or `revoked`).
 * @param expiresAt invitation expiration time.
 */
@Serializable
data class TeamInvitationPreview(
    val invitationId: String,
    val teamName: String,
    val status: String,
    val expiresAt: String,
    val teamId: String? = null
)
