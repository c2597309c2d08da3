/*
 * Serializable team role row. SerialName maps the snake_case fields onto properties, and role
 * stays a raw String.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TeamRoleRow(
    @SerialName("team_id") val teamId: String,
    @SerialName("user_id") val userId: String,
    val role: String,
    @SerialName("granted_by") val grantedBy: String,
    @SerialName("created_at") val createdAt: String
)
