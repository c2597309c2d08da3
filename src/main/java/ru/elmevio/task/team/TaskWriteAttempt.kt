/*
 * Holds one task write command: its id, target, expected version, action and JSON payload.
 */
package ru.elmevio.task.team

import kotlinx.serialization.json.JsonObject

class TaskWriteAttempt(
    val commandId: String,
    val userId: String,
    val teamId: String,
    val taskId: String?,
    val expectedVersion: Long?,
    val action: String,
    val payload: JsonObject,
    val creationGeneration: Long? = null,
) {
    /**
     * Returns fixed text, so printing an attempt shows none of its fields.
     */
    override fun toString(): String = "TaskWriteAttempt(redacted)"
}
