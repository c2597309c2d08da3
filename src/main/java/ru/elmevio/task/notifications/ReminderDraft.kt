/*
 * Holds the serializable state of a reminder being edited: its mode, its day and minute inputs,
 * its text and the task version that text came from. beginText seeds the text only once and
 * returns the draft unchanged when text is already set. Otherwise it reads "text" from the newest
 * matching edit attempt's JSON payload, or falls back to the item's own text.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ReminderDraft(
    val mode: String = "panel",
    val days: String = "",
    val minutes: String = "",
    val text: String? = null,
    val editingVersion: Long? = null,
    val submitted: Boolean = false,
    val customTime: String? = null,
) {
    fun beginText(
        item: NotificationItem,
        attempts: List<NotificationAttempt>,
    ): ReminderDraft {
        // Once text is non-null, later calls keep the user's edits instead of reseeding them.
        if (text != null) return this
        // Prefer the text from the latest pending edit of the same generation, if it can be read.
        val saved = attempts.lastOrNull {
            it.action == "edit_text" && it.item.generation == item.generation
        }
        val draftText = saved?.let {
            runCatching {
                Json.parseToJsonElement(it.payload).jsonObject["text"]
                    ?.jsonPrimitive
                    ?.contentOrNull
            }.getOrNull()
        }
        // The version comes from the attempt's item only when its payload gave text, so the
        // version matches where the text came from. A malformed payload, a non-object payload, or
        // a missing or JSON-null "text" falls back to the item.
        val source = if (draftText != null && saved != null) saved.item else item
        return copy(
            text = draftText ?: item.text,
            editingVersion = source.taskVersion,
        )
    }
}
