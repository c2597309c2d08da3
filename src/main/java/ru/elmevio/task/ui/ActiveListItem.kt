/*
 * Row kinds for the active list: authorization and acceptance rows for tasks, pending join
 * requests, date section headers with a count, and plain team tasks.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskDateSection

sealed interface ActiveListItem {
    data class AuthorizationRequest(val task: Task) : ActiveListItem
    data class AcceptanceRequest(val task: Task) : ActiveListItem
    data class PendingJoinRequest(val request: JoinRequest) : ActiveListItem
    data class Section(val section: TaskDateSection, val count: Int) : ActiveListItem
    data class TeamTask(val task: Task) : ActiveListItem
}
