/*
 * Carries a team, leader and member id with a serializable changed flag.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class LeaderMemberChangeResult(
    val teamId: String,
    val leaderId: String,
    val memberId: String,
    val changed: Boolean
)
