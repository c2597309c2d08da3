package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Profile row as delivered by the server. */
@Serializable
data class TeamProfileRow(
    val id: String,
    val surname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val birthday: String? = null,
    @SerialName("avatar_path") val avatarPath: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
