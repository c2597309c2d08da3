/*
 * Holds one team record decoded by kotlinx.serialization, mapping snake_case keys to camelCase
 * properties.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timezone and time-tracking defaults let input without those keys still decode.
 */
@Serializable
data class TeamRow(
    val id: String,
    val name: String,
    val status: String,
    @SerialName("created_by") val createdBy: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("timezone_name") val timezoneName: String = "Europe/Moscow",
    @SerialName("time_tracking_enabled") val timeTrackingEnabled: Boolean = false,
)
