/*
 * Holds helpers for task write commands. They validate edited text into a payload, run cleanup
 * after an action, decide whether a failed write is definitive, and turn a TaskWriteAttempt into
 * request parameters. taskWriteParameters chooses one of three shapes: a flat create, a wrapped
 * payload, or the generic command parameters.
 */
package ru.elmevio.task.team

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.TaskTextLimits

// Returns null when the text is blank or the normalized text exceeds 500 characters.
public fun textEditPayload(text: String): JsonObject? {
    val normalized = normalizeTaskText(text)
    // The blank check uses the raw text and the length check uses the normalized text. Both must
    // pass.
    if (text.isBlank() ||
        !TaskTextLimits.within(normalized, TaskTextLimits.TASK)) {
        return null
    }
    return buildJsonObject { put("text", normalized) }
}

/**
 * onFinished runs whether the action completes, throws or is cancelled.
 */
internal suspend fun withTaskActionCleanup(onFinished: () -> Unit, action: suspend () -> Unit) {
    try {
        // Exceptions, including cancellation, still propagate after onFinished has run.
        action()
    } finally {
        // If onFinished itself throws, its exception replaces the one from the action.
        onFinished()
    }
}

/**
 * Business errors and the listed Postgres or PostgREST codes count as definitive. Any other code,
 * including null, returns false.
 */
internal fun taskWriteIsDefinitive(
    businessError: Boolean,
    postgrestCode: String?,
): Boolean = businessError || postgrestCode in setOf(
    "42501", "23502", "23503", "23505", "23514",
    "22P02", "22007", "40001", "40P01", "PGRST202", "PGRST301", "PGRST302",
)

/**
 * Example: a create attempt with payload task_text and command id X yields task_text and
 * command_id X at the top level. An edit_draft attempt on task T at version 3 yields task_id T,
 * expected_version 3, the payload nested under payload, and command_id.
 */
internal fun taskWriteParameters(attempt: TaskWriteAttempt): JsonObject {
    val task = attempt.taskId
    return if (task == null) buildJsonObject {
        // Payload keys are flattened to the top level. A payload key named command_id is replaced
        // by the attempt's own id.
        attempt.payload.forEach { (key, value) -> put(key, value) }
        put("command_id", attempt.commandId)
    } else {
        // These actions wrap the payload under its own key instead of using the generic command parameters.
        val payloadDrivenWrapper = attempt.action in setOf("edit_draft", "reverse_completion")
        // Only edit_draft and reverse_completion take this branch. Every other action with a task
        // id goes through taskCommandParameters.
        if (payloadDrivenWrapper) buildJsonObject {
            put("task_id", task)
            // Throws IllegalArgumentException when the attempt has a task but no version.
            put("expected_version", requireNotNull(attempt.expectedVersion))
            put("payload", attempt.payload)
            put("command_id", attempt.commandId)
        } else {
            // Fail before issuing a write if the attempt lacks a version.
            taskCommandParameters(
                taskId = task,
                action = attempt.action,
                version = requireNotNull(attempt.expectedVersion),
                payload = attempt.payload,
                commandId = attempt.commandId,
            )
        }
    }
}
