/*
 * Serializable join-request state: status is required, and absent request, team and creation
 * fields decode to null.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
internal data class MyJoinRequestStateResponse(
    val status: String,
    val requestId: String? = null,
    val teamId: String? = null,
    val teamName: String? = null,
    val createdAt: String? = null,
)
