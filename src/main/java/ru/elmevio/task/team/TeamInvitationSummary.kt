/*
 * Invitation status with timestamp strings; revokedAt and usedAt may be null.
 */
package ru.elmevio.task.team

data class TeamInvitationSummary(
    val id: String,
    val status: TeamInvitationStatus,
    val createdAt: String,
    val expiresAt: String,
    val revokedAt: String?,
    val usedAt: String?,
)
