/*
 * Tracks the value picked in one due-date edit and the command sent for it. choose advances a
 * generation on each real change, and save pairs the returned command id with the generation at
 * send time. receiveSuccess closes only if the confirmation matches that id and task and nothing
 * changed since sending.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Owns one due-date edit and closes the editor only after the submitted command is confirmed for this task. */
class TaskDueSession(
    val taskId: String,
    val expectedVersion: Long,
    val initial: String?
) {
    var chosen: String? by mutableStateOf(initial)
        private set

    private var generation: Long = 0L
    private var submittedId: String? = null
    /**
     * -1 never equals generation, which starts at 0 and only grows.
     */
    private var submittedGeneration: Long = -1L

    fun choose(value: String?) {
        if (chosen != value) {
            chosen = value
            generation += 1L
        }
    }

    fun save(send: (String, Long, JsonObject) -> String?) {
        val payload = buildJsonObject {
            val current = chosen
            if (current == null) put("dueLocal", JsonNull) else put("dueLocal", current)
        }
        // Captured before send: if the value is saved at generation 2 and a later pick makes it 3,
        // the confirmation clears the id but does not close.
        val startedGeneration = generation
        // send returns the command id, or null when nothing was submitted.
        val id = send(taskId, expectedVersion, payload) ?: return
        submittedId = id
        submittedGeneration = startedGeneration
    }

    fun receiveSuccess(commandId: String?, confirmedTaskId: String?, close: () -> Unit) {
        if (submittedId == null || commandId != submittedId || confirmedTaskId != taskId) return
        submittedId = null
        if (generation == submittedGeneration) close()
    }
}
