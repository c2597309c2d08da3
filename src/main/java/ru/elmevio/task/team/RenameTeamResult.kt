/*
 * Serializable record pairing a team id with a name and a status string.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class RenameTeamResult(
    val teamId: String,
    val name: String,
    val status: String,
)
