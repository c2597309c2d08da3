package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

/**
 * Serializable notification record in which fields with defaults may be absent from the input,
 * while shown is transient, so it is never written and is always false after decoding.
 */
@Serializable
data class NotificationItem(
    val generation: String,
    val subjectId: String,
    val teamId: String,
    val kind: String,
    val dueAtMs: Long,
    val taskVersion: Long,
    val planVersion: Long = 0,
    val reminderVersion: Long = 0,
    val text: String,
    val taskNumber: Long? = null,
    val timezone: String = "Europe/Moscow",
    val canComplete: Boolean = false,
    val canPlan: Boolean = false,
    val canEditText: Boolean = false,
    val tracking: Boolean = false,
    val selfTask: Boolean? = false,
    val reason: String? = null,
    val personalComment: String? = null,
    @kotlinx.serialization.Transient val shown: Boolean = false,
) {
    // Whole hours elapsed since the due time, never negative.
    fun occurrence(now: Long): Long = ((now - dueAtMs) / 3_600_000L).coerceAtLeast(0)

    /**
     * Joins the generation with a caller-supplied tick, so generation "g1" at tick 3 gives "g1:3"
     * and each tick yields a distinct key within one generation.
     */
    fun key(tick: Long): String = "$generation:$tick"

    /**
     * A recognised reason wins over kind, so kind "assignment" with reason "execution_returned"
     * still gets the not-accepted title; kind decides only otherwise, and an unknown kind falls
     * back to the generic reminder.
     */
    fun title(): String = when (reason) {
        "execution_returned" -> "Задача не принята"
        "authorization_rejected" -> "Согласующий отказал: решение автора"
        "due_changed_reminder" -> "Срок задачи изменён"
        else -> when (kind) {
            "assignment" -> "Новое поручение"
            "acceptance" -> "Запрос приёмки"
            "authorization" -> "Запрос согласования"
            "membership" -> "Заявка на вступление"
            else -> "Напоминание"
        }
    }

}
