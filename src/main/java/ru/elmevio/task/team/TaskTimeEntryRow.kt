/*
 * Maps one serialized time entry row, whose task, user, creation time and submission keys are
 * snake_case, onto the domain TaskWorkEntry.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskWorkEntry

/**
 * Wire shape for time entry rows; [submissionId] is optional and defaults to null.
 */
@Serializable
internal data class TaskTimeEntryRow(
    val id: String,
    @SerialName("task_id")
    val taskId: String,
    @SerialName("user_id")
    val userId: String,
    val days: Long,
    val minutes: Long,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("submission_id")
    val submissionId: String? = null,
) {
    /**
     * The row's taskId is not passed into the entry, and createdAt goes through toDate before the
     * entry is built.
     */
    fun toDomain(): TaskWorkEntry = TaskWorkEntry(
        id = id,
        userId = userId,
        days = days,
        minutes = minutes,
        createdAt = createdAt.toDate(),
        submissionId = submissionId,
    )
}
