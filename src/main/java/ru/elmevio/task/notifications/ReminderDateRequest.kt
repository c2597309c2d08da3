/*
 * Holds the item, binding, revision and optional initial value for a reminder date prompt.
 */
package ru.elmevio.task.notifications

internal class ReminderDateRequest(
    val item: NotificationItem,
    val binding: String,
    val revision: Long,
    val initial: String?
)
