/*
 * Allows only one pending task write at a time. begin stores a new attempt with a fresh command
 * id, and finish or clear must release it before the next begin.
 */
package ru.elmevio.task.team

import java.util.UUID
import kotlinx.serialization.json.JsonObject

internal class TaskWriteAttempts(
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    var pending: TaskWriteAttempt? = null
        private set

    fun begin(
        userId: String,
        teamId: String,
        taskId: String?,
        version: Long?,
        action: String,
        payload: JsonObject,
        creationGeneration: Long? = null,
    ): TaskWriteAttempt {
        // A second begin while an attempt is pending throws IllegalStateException.
        check(pending == null) { "Resolve the previous attempt before starting another write" }
        // The payload is rebuilt from a copy of its entries.
        return TaskWriteAttempt(
            commandId = newId(),
            userId = userId,
            teamId = teamId,
            taskId = taskId,
            expectedVersion = version,
            action = action,
            payload = JsonObject(payload.toMap()),
            creationGeneration = creationGeneration,
        ).also { pending = it }
    }

    // A stale or unknown command id leaves the pending attempt in place.
    fun finish(commandId: String) {
        if (pending?.commandId == commandId) pending = null
    }

    fun clear() { pending = null }
}
