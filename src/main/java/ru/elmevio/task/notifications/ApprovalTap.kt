/*
 * Outcome of a tray tap: save an item, reject with a message, retry, or ignore.
 */
package ru.elmevio.task.notifications

internal sealed interface ApprovalTap {
    data class Save(val item: NotificationItem) : ApprovalTap
    data class Reject(val message: String) : ApprovalTap
    data object Retry : ApprovalTap
    data object Ignore : ApprovalTap
}
