/*
 * A data class pairing a binding string with a NotificationItem, equal only when both match.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.notifications.NotificationItem

data class TaskRowTimeOpening(
    val binding: String,
    val item: NotificationItem
)
