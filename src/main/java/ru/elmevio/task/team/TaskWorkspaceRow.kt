/*
 * Holds one team's task workspace as a single serializable record: timezone, time-tracking flag,
 * tasks and their related member, message, event, authorization, time entry, revision and
 * submission lists.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable
import ru.elmevio.task.model.TaskMemberListEntry

/**
 * Decoding requires only the first four fields; any missing list becomes empty.
 */
@Serializable
internal data class TaskWorkspaceRow(
    val teamId: String,
    val timezoneName: String,
    val timeTrackingEnabled: Boolean,
    val tasks: List<TaskRow>,
    val memberList: List<TaskMemberListEntry> = emptyList(),
    val messages: List<TaskMessageRow> = emptyList(),
    val events: List<TaskEventRow> = emptyList(),
    val authorizations: List<TaskAuthorizationRow> = emptyList(),
    val timeEntries: List<TaskTimeEntryRow> = emptyList(),
    val revisions: List<TaskRevisionRow> = emptyList(),
    val submissions: List<TaskSubmissionRow> = emptyList(),
)
