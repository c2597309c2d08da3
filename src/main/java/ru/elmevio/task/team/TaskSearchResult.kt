/*
 * Holds a found task, the loaded list and whose list it is.
 */
package ru.elmevio.task.team

import ru.elmevio.task.model.Task

internal data class TaskSearchResult(
    val task: Task,
    val tasks: List<Task>,
    val selectedMemberId: String,
)
