/*
 * Maps a serialized task plan, keyed in snake_case, to the TaskPlan domain model.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskPlan

/**
 * Decoding requires needsPlanning and version; the other fields default to null or an empty
 * comment.
 */
@Serializable
data class TaskPlanRow(
    @SerialName("control_local") val controlLocal: String? = null,
    @SerialName("control_at") val controlAt: String? = null,
    val comment: String = "",
    @SerialName("needs_planning") val needsPlanning: Boolean,
    val version: Long,
    @SerialName("snoozed_until") val snoozedUntil: String? = null,
    @SerialName("moved_at") val movedAt: String? = null,
) {
    /**
     * Arguments are positional, with controlAt before controlLocal, so they must follow TaskPlan's
     * parameter order; null timestamps stay null and skip toDate.
     */
    fun toDomain() = TaskPlan(
        controlAt?.toDate(),
        controlLocal,
        comment,
        needsPlanning,
        version,
        snoozedUntil?.toDate(),
        movedAt?.toDate(),
    )
}
