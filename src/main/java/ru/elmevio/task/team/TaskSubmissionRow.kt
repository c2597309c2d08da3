/*
 * Decodes a submission record with snake_case keys into a row, then converts that row to the
 * TaskSubmission domain model.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskSubmission

/**
 * The null defaults let records without due_at_snapshot or on_time still decode.
 */
@Serializable
internal data class TaskSubmissionRow(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("work_cycle") val workCycle: Long,
    @SerialName("submitted_at") val submittedAt: String,
    @SerialName("due_at_snapshot") val dueAtSnapshot: String? = null,
    @SerialName("on_time") val onTime: Boolean? = null,
) {
    /**
     * Both timestamps go through toDate; a null snapshot skips the call and stays null.
     */
    fun toDomain(): TaskSubmission =
        TaskSubmission(
            id = id,
            userId = userId,
            workCycle = workCycle,
            submittedAt = submittedAt.toDate(),
            dueAtSnapshot = dueAtSnapshot?.toDate(),
            onTime = onTime,
        )
}
