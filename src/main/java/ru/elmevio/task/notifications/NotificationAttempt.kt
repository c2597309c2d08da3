package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

/**
 * A single notification delivery intent (one concrete fire).
 *
 * @property id Producer-minted handle of this attempt.
 * @property owner Opaque producing-plugin id.
 * @property item Kind-generic projection: [NotificationItem] kind + display text.
 * @property targetAtMs The instant this attempt targets (epoch millis), if any.
 * @property action Action to apply; defaults to `move`.
 * @property payload Owner-opaque instruction data; defaults to an empty JSON object.
 * @property phase Delivery phase; `unsent` until delivered.
 * @property predecessor Optional [id] of a superseded attempt.
 * @property createdAtMs Creation time (epoch millis).
 */
@Serializable
data class NotificationAttempt(
    val id: String,
    val owner: String,
    val item: NotificationItem,
    val targetAtMs: Long? = null,
    val action: String = "move",
    val payload: String = "{}",
    val phase: String = "unsent",
    val predecessor: String? = null,
    val createdAtMs: Long = 0L,
)
