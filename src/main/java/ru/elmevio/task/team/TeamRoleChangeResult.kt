/*
 * Serializable result returned by TeamRepository's role grant and revoke calls.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * Role stays a raw String; TeamRole.fromWireValue can map it.
 */
@Serializable
data class TeamRoleChangeResult(
    val teamId: String,
    val userId: String,
    val role: String,
    val changed: Boolean,
)
