/*
 * Decodes a task event record from JSON with snake_case keys and turns it into the domain
 * TaskEvent, pulling the optional reason out of the free-form payload.
 */
package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.elmevio.task.model.TaskEvent

@Serializable
internal data class TaskEventRow(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("event_type") val eventType: String,
    @SerialName("actor_id") val actorId: String? = null,
    @SerialName("created_at") val createdAt: String,
    val payload: JsonObject = buildJsonObject {},
) {
    // taskId is dropped; reason is null when the payload has no reason key or holds JSON null
    // there.
    fun toDomain(): TaskEvent = TaskEvent(
        id = id,
        eventType = eventType,
        actorId = actorId,
        createdAt = createdAt.toDate(),
        reason = payload["reason"]?.jsonPrimitive?.contentOrNull,
    )
}
