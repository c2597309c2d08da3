/*
 * Groups one notification item with its draft, comment, error and awaiting flag.
 */
package ru.elmevio.task.notifications

internal data class ReminderPage(
    val item: NotificationItem,
    val draft: ReminderDraft,
    val comment: String?,
    val error: String?,
    val awaiting: Boolean,
)
