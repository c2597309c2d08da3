/*
 * Holds one form's draft and at most one outstanding send, and turns matching results into
 * version, error and completion state for Compose to observe. Callers edit through change, start a
 * send through save with a callback that returns a command id or null, pass incoming results to
 * receive, and call retry only after an unknown outcome. A generation counter plus the sent
 * snapshot let receive tell whether the draft moved on while the send was in flight. A conflict or
 * a missing plan version sets a stale flag that blocks every later save.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The observable in-memory edit/send state for one task form.
 *
 * A submitted attempt stays pending until [receive] gets a result that names it.
 * An unknown result keeps the attempt so [retry] can resend the same command.
 * Edits made while an attempt is in flight are kept in the draft; the session is
 * only marked complete when the saved snapshot is still the current draft.
 */
class TaskFieldSession(
    val actorId: String,
    val teamId: String,
    val taskId: String,
    var expectedVersion: Long,
    initial: JsonObject,
    planVersion: Long? = null,
) {
    /**
     * Ties a command id to the generation and draft it carried, so a late result is judged against
     * what was actually sent.
     */
    private class Attempt(val id: String, val generation: Long, val snapshot: JsonObject)

    /**
     * Rises once per real edit; e.g. sent at 3, two edits later it is 5, so the result cannot mark
     * the session complete.
     */
    private var generation = 0L
    private var attempt: Attempt? = null
    /**
     * Nothing here clears it, so save refuses for the rest of the session.
     */
    private var stale = false
    /** Plan version sent with [planPayload]; refreshed from each successful result. */
    var expectedPlanVersion by mutableStateOf(planVersion)
        private set
    var draft by mutableStateOf(initial)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var submitting by mutableStateOf(false)
        private set

    var unknown by mutableStateOf(false)
        private set

    var complete by mutableStateOf(false)
        private set

    /**
     * Also false after an unknown result, because the attempt is kept for retry.
     */
    val canDismiss: Boolean get() = attempt == null

    fun change(value: JsonObject) {
        // Equal content is ignored, so a repeated value neither bumps the generation nor clears
        // complete.
        if (value == draft) return

        draft = value
        generation += 1
        complete = false
    }

    fun planPayload(value: String?, comment: String): JsonObject = buildJsonObject {
        put("controlLocal", value?.let(::JsonPrimitive) ?: JsonNull)
        put("comment", comment)
        // Throws IllegalArgumentException when no plan version is known.
        put("planVersion", requireNotNull(expectedPlanVersion))
    }

    fun save(send: (String, Long, JsonObject) -> String?) {
        // Only one attempt at a time; complete or stale sessions do not resend.
        if (attempt != null || complete || stale) return

        val snapshot = draft
        val submittedGeneration = generation
        // A null id means nothing was sent, so no attempt is recorded and the draft stays.
        send(taskId, expectedVersion, snapshot)?.let {
            attempt = Attempt(it, submittedGeneration, snapshot)
            submitting = true
            error = null
        } ?: run {
            error = "Запись не началась. Черновик сохранён; проверьте права и предыдущую операцию."
        }
    }

    fun receive(result: TaskFieldResult?) {
        val current = attempt ?: return
        // Results for another actor, team, task or command leave the pending attempt untouched.
        if (result == null || result.actorId != actorId || result.teamId != teamId ||
            result.taskId != taskId || result.commandId != current.id
        ) return

        submitting = false
        result.version?.let {
            attempt = null
            unknown = false
            expectedVersion = it
            complete = current.generation == generation && current.snapshot == draft
            if (expectedPlanVersion != null) {
                // Without the server's plan version the next plan payload would carry an outdated
                // one, so the session goes stale even though the save succeeded.
                val serverPlanVersion = result.planVersion ?: run {
                    stale = true
                    complete = false
                    error = "!!! Сервер не вернул версию плана. Выбор сохранён; откройте актуальные данные перед новой отправкой."
                    return
                }
                expectedPlanVersion = serverPlanVersion
                // Rebuilding the draft here does not bump the generation.
                draft = buildJsonObject {
                    draft.forEach { (field, value) -> put(field, value) }
                    put("planVersion", serverPlanVersion)
                }
            }
            error = if (complete) null else {
                "Прежняя отправка сохранена; новый выбор ещё не отправлен."
            }
            return
        }

        unknown = result.unknown
        error = when {
            result.unknown -> "Результат неизвестен. Повторите прежнюю команду; черновик сохранён."
            result.conflict ->
                "!!! Данные изменились. Черновик сохранён. Отмените выбор и откройте актуальные данные; тихой перезаписи нет."

            else -> "Не удалось сохранить. Черновик оставлен для исправления или отмены."
        }
        // An unknown outcome keeps the attempt so retry resends the same command id; other
        // failures free the slot.
        if (!unknown) {
            attempt = null
        }
        if (result.conflict) {
            stale = true
        }
    }

    fun retry(retry: () -> Unit) {
        // Blocks a second retry while one is in flight; submitting is cleared only by the next
        // matching result.
        if (unknown && !submitting && attempt != null) {
            submitting = true
            retry()
        }
    }
}
