/*
 * Pairs an item occurrence with sound and panel flags; scheduledAtMs defaults to the item's
 * dueAtMs.
 */
package ru.elmevio.task.notifications

data class NotificationEmission(
    val item: NotificationItem,
    val occurrence: Long,
    val sound: Boolean,
    val openPanel: Boolean,
    val scheduledAtMs: Long = item.dueAtMs,
)
