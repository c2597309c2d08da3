package ru.elmevio.task.ui

import ru.elmevio.task.model.TaskActionRights

/**
 * Null rights count as no permission, so access editing stays off.
 */
internal object TaskCardUiPolicy {
    /** True when visibility changes are not blocked and the rights allow them. */
    fun canEditAccess(
        rights: TaskActionRights?,
        blocked: Boolean
    ): Boolean = !blocked && rights?.canChangeVisibility == true
}
