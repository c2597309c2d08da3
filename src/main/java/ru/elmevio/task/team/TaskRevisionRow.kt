/*
 * Represents one stored revision of a task under snake_case serial names and turns it into the
 * domain TaskRevision model.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskRevision

/**
 * Decoding fails if id, task_id, event_type or created_at is missing, while every other field
 * falls back to null when absent.
 */
@Serializable
data class TaskRevisionRow(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("event_type") val eventType: String,
    @SerialName("actor_id") val actorId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("old_text") val oldText: String? = null,
    @SerialName("new_text") val newText: String? = null,
    @SerialName("old_description") val oldDescription: String? = null,
    @SerialName("new_description") val newDescription: String? = null,
    @SerialName("old_approver_id") val oldApproverId: String? = null,
    @SerialName("new_approver_id") val newApproverId: String? = null,
    @SerialName("system_reason") val systemReason: String? = null
) {
    /**
     * Copies each field one to one except createdAt, which is converted with toDate(), and taskId,
     * which is not passed on to TaskRevision.
     */
    fun toDomain() = TaskRevision(
        id = id, eventType = eventType,
        actorId = actorId, createdAt = createdAt.toDate(),
        oldText = oldText, newText = newText,
        oldDescription = oldDescription, newDescription = newDescription,
        oldApproverId = oldApproverId, newApproverId = newApproverId,
        systemReason = systemReason
    )
}
