/*
 * Stateless checks on a Task decide whether the UI may add or remove an observer. Both return
 * false whenever actionRights is null.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode

object TaskObserverUiPolicy {
    /**
     * Adding needs the canAddObserver right, and the task's access mode must not be PERSONAL.
     */
    fun canAdd(task: Task): Boolean {
        val rights = task.actionRights
        return rights?.canAddObserver == true && task.accessMode != TaskAccessMode.PERSONAL
    }

    /**
     * Removal also needs observerId to be in observerIds. The caller must be that observer, the
     * creator or authorRepresentativeId: user A removing observer B on C's task is refused.
     */
    fun canRemove(task: Task, currentUserId: String, observerId: String): Boolean {
        val rights = task.actionRights
        return rights?.canRemoveObserver == true &&
            observerId in task.observerIds &&
            (
                observerId == currentUserId ||
                    currentUserId == task.creatorId ||
                    currentUserId == task.authorRepresentativeId
                )
    }
}
