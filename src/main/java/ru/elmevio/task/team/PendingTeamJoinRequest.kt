/*
 * Immutable join-request record whose id, display name and creation time are all non-null strings.
 */
package ru.elmevio.task.team

data class PendingTeamJoinRequest(
    val requestId: String,
    val displayName: String,
    val createdAt: String,
)
