/*
 * Decodes a task message record from JSON with snake_case keys and maps it to the domain
 * TaskMessage.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskMessage

@Serializable
internal data class TaskMessageRow(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("author_id") val authorId: String? = null,
    val body: String,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * The body column becomes text, while taskId is not carried over.
     */
    fun toDomain(): TaskMessage = TaskMessage(
        id = id,
        authorId = authorId,
        text = body,
        createdAt = createdAt.toDate(),
    )
}
