package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds each property to its snake_case key.
 */
@Serializable
internal data class LeaderMemberRow(
    @SerialName("team_id")
    val teamId: String,
    @SerialName("leader_id")
    val leaderId: String,
    @SerialName("member_id")
    val memberId: String
)
