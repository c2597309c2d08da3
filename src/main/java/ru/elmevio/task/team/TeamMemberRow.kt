/*
 * Maps one team membership record to and from JSON with snake_case keys via kotlinx.serialization.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TeamMemberRow(
    @SerialName("team_id")
    val teamId: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("is_active")
    val isActive: Boolean,
    @SerialName("joined_at")
    val joinedAt: String,
    @SerialName("deactivated_at")
    val deactivatedAt: String? = null,
    @SerialName("updated_at")
    val updatedAt: String,
)
