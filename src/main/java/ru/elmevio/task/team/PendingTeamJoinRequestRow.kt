/*
 * Serializable record of one pending join request: id, display name and creation time.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class PendingTeamJoinRequestRow(
    val requestId: String,
    val displayName: String,
    val createdAt: String,
)
