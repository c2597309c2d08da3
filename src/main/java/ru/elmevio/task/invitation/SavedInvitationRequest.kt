/*
 * Holds the request id, team id and team name that requestFor returns.
 */
package ru.elmevio.task.invitation

data class SavedInvitationRequest(
    val requestId: String,
    val teamId: String,
    val teamName: String,
)
