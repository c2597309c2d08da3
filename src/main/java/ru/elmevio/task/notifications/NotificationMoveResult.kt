/*
 * Outcome of a move: either the saved command's id or a refusal reason.
 */
package ru.elmevio.task.notifications

sealed interface NotificationMoveResult {
    data class Saved(val commandId: String) : NotificationMoveResult
    data class Rejected(val reason: NotificationMoveRejection) : NotificationMoveResult
}
