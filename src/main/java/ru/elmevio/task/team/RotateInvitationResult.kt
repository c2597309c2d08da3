/*
 * Serializable result flag reporting whether an invitation rotation happened.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class RotateInvitationResult(val rotated: Boolean)
