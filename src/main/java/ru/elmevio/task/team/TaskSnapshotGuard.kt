/*
 * Protects task UI state from stale or lost access. The participant set decides whether an
 * observer edit on a hidden task would leave the writer outside it. Snapshots are kept only for a
 * matching epoch, user and team. Removal strips a task and its references from UI state.
 */
package ru.elmevio.task.team

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import ru.elmevio.task.model.Task

/**
 * Only rounds with a final approved or rejected decision count; pending reviewers are left out.
 */
internal fun taskKnownParticipantIds(task: Task): Set<String> =
    setOfNotNull(
        task.creatorId,
        task.assigneeId,
        task.effectiveApproverId,
        task.authorRepresentativeId,
        task.authorizationUserId,
    ) +
        task.authorizationUserIds +
        task.observerIds +
        task.authorizationRounds
            .filter { round -> round.decision in setOf("approved", "rejected") }
            .map { round -> round.userId }

internal fun losesTaskAccessAfterObserverWrite(
    task: Task,
    attempt: TaskWriteAttempt,
): Boolean {
    // Visible tasks and writes aimed at another task never lose access.
    if (!task.isHidden || task.id != attempt.taskId) return false
    val updatedObserverIds = when (attempt.action) {
        "set_observers" -> attempt.payload["userIds"]
            ?.jsonArray
            ?.map { value -> value.jsonPrimitive.content }
            ?: return false
        "remove_observer" -> {
            val removedUserId = attempt.payload["userId"]?.jsonPrimitive?.content
                ?: return false
            task.observerIds - removedUserId
        }
        else -> return false
    }
    // Example: a writer who is only an observer and removes themselves is left outside the set,
    // giving true.
    return attempt.userId !in taskKnownParticipantIds(
        task.copy(observerIds = updatedObserverIds),
    )
}

/**
 * Any mismatch, or a membership that is not active, rejects the snapshot.
 */
internal fun acceptsTaskSnapshot(
    expectedEpoch: Long,
    currentEpoch: Long,
    actorId: String,
    teamId: String,
    membership: TeamMembershipState,
): Boolean =
    expectedEpoch == currentEpoch &&
        membership is TeamMembershipState.ActiveMembership &&
        membership.currentUserId == actorId &&
        membership.team.id == teamId

internal fun forgetInaccessibleTask(
    state: TeamBootstrapUiState,
    id: String,
): TeamBootstrapUiState {
    val visibleTasks = state.tasks.filterNot { task -> task.id == id }
    return state.copy(
        tasks = visibleTasks,
        expandedTaskId = state.expandedTaskId.takeIf { current -> current != id },
        searchedTaskId = state.searchedTaskId.takeIf { current -> current != id },
        completionRequestTaskId = state.completionRequestTaskId.takeIf { current -> current != id },
        taskReport = retainAccessibleTaskReport(
            state.taskReport,
            visibleTasks,
            state.membership as? TeamMembershipState.ActiveMembership,
        ),
    )
}
