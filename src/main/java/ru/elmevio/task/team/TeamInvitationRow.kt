/*
 * Serializable record of one invitation's creation and expiry times, optional revocation and use
 * times, and its raw wire status string.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class TeamInvitationRow(
    val invitationId: String,
    val createdAt: String,
    val expiresAt: String,
    val revokedAt: String? = null,
    val usedAt: String? = null,
    val status: String,
)
