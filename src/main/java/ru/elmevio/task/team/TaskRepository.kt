/*
 * Declares suspending operations to load tasks and a work report, change timezone and
 * time-tracking settings, find a task by number and run a write attempt.
 */
package ru.elmevio.task.team

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskWorkReport

interface TaskRepository {
    /**
     * teamId may be null, and listMemberId defaults to null when the caller omits it.
     */
    suspend fun loadTasks(teamId: String?, listMemberId: String? = null): List<Task>

    suspend fun loadReport(from: String, until: String): TaskWorkReport

    suspend fun updateSettings(
        timezoneName: String?,
        timeTrackingEnabled: Boolean,
        confirmTimezoneChange: Boolean
    )

    suspend fun findTask(number: Long): Task?

    suspend fun executeWrite(attempt: TaskWriteAttempt): TaskWriteResult
}
