/*
 * Overlays a notification snapshot's plan projection onto the task's own plan, leaving the task
 * unchanged when the owner differs, the task is closed, no projection matches its id, or the team
 * or version checks fail.
 */
package ru.elmevio.task.ui

import java.time.Instant
import java.time.ZoneId
import java.util.Date

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPlan
import ru.elmevio.task.notifications.NotificationSnapshot

internal fun Task.projectNotificationPlan(owner: String, state: NotificationSnapshot, zone: String): Task {
    if (state.owner != owner || isClosed) return this
    val projection = state.planProjections[id] ?: return this
    // The projection is applied only when it is not older than the task and its plan is not already confirmed there.
    if (
        projection.teamId != companyId ||
        version > projection.taskVersion ||
        (myPlan?.version ?: 0L) > projection.planVersion ||
        projection.confirmed && (myPlan?.version ?: 0L) >= projection.planVersion
    ) return this
    val source = myPlan ?: TaskPlan(null, null, "", false, 0L)
    // Only the control time, its local form in the given zone and the move time change; the plan's
    // version is kept.
    return copy(
        myPlan = source.copy(
            controlAt = Date(projection.targetAtMs),
            controlLocal = Instant.ofEpochMilli(projection.targetAtMs).atZone(ZoneId.of(zone)).toLocalDateTime().toString(),
            movedAt = Date(projection.movedAtMs),
        )
    )
}
