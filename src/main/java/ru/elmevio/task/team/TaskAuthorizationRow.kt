/*
 * Deserializes a task authorization row whose JSON keys are snake_case (for example task_id) and
 * converts it into the domain TaskAuthorizationRound.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskAuthorizationRound

/** Строка согласования задачи. */
@Serializable
data class TaskAuthorizationRow(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("authorizer_id") val authorizerId: String,
    @SerialName("content_version") val contentVersion: Long,
    val decision: String? = null,
    @SerialName("decided_at") val decidedAt: String? = null,
    @SerialName("is_current") val isCurrent: Boolean = false,
) {
    /**
     * A null decision becomes "pending" and authorizerId becomes userId; toDate runs only when
     * decidedAt is present, otherwise decidedAt stays null; taskId is not carried over.
     */
    fun toDomain(): TaskAuthorizationRound = TaskAuthorizationRound(
        id = id,
        userId = authorizerId,
        contentVersion = contentVersion,
        decision = decision ?: "pending",
        decidedAt = decidedAt?.toDate(),
        isCurrent = isCurrent,
    )
}
