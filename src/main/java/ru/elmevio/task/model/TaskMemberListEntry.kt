/*
 * Serializable pairing of a task and a member, with a section, a Long position and an
 * authorizationRequest flag that defaults to false.
 */
package ru.elmevio.task.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskMemberListEntry(
    val taskId: String,
    val memberId: String,
    val section: TaskDateSection,
    val position: Long,
    val authorizationRequest: Boolean = false,
)
