package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * Result of creating a team.
 */
@Serializable
data class CreateTeamResult(
    val teamId: String,
    val name: String,
    val status: String
)
