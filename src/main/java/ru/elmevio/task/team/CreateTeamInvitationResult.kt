/*
 * Holds the invitation, token, expiry and team fields as one serializable value.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization maps each field by its property name.
 */
@Serializable
data class CreateTeamInvitationResult(
    val invitationId: String,
    val token: String,
    val expiresAt: String,
    val teamId: String,
    val teamName: String
)
