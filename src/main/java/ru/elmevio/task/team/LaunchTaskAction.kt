/*
 * Runs one team write and then refreshes the active team's tasks into the view model's shared
 * state, but only while the write's epoch and membership are still current. The currency check
 * runs after the write and again after the reload, since each suspension can outlast a membership
 * change. An applied refresh bumps taskStateEpoch, clears the busy flag and message, and keeps
 * expanded, searched and report selections only where they still fit the reloaded tasks. A failure
 * is passed to handleTeamActionFailure only while the action is still current.
 */
package ru.elmevio.task.team

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.elmevio.task.ui.TaskFieldResult
import ru.elmevio.task.viewmodel.ActionFeedback
import ru.elmevio.task.viewmodel.TaskTab

internal class LaunchTaskAction(
    private val action: suspend () -> Unit,
    private val viewModel: TeamBootstrapViewModel,
    private val operation: String,
    private val writeEpoch: Long,
    private val writeMembership: TeamMembershipState.ActiveMembership,
    private val successMessage: String?,
    private val startingFieldResult: TaskFieldResult?
) {
        /**
         * runCatching covers the write and the refresh alike, so a failure while loading tasks
         * takes the same failure path as a failing write; the early returns leave invoke itself.
         */
        suspend operator fun invoke() {
            runCatching {
                action()
                // Results of a stale write (other epoch or membership) are dropped.
                if (!viewModel.isLaunchTaskActionCurrent(writeEpoch, writeMembership)) return
                val membership = viewModel._state.value.membership as? TeamMembershipState.ActiveMembership
                // With no active membership the list falls back to empty, and that empty list is
                // still applied below.
                val tasks = membership?.let {
                    viewModel.taskRepository.loadTasks(it.team.id, viewModel.projectionMember(it))
                }.orEmpty()
                if (!viewModel.isLaunchTaskActionCurrent(writeEpoch, writeMembership)) return
                RealtimeTelemetry.debug(
                    "task action refresh completed instance=${viewModel.instanceId} operation=$operation " +
                        "teamId=${membership?.team?.id ?: "unavailable"} taskCount=${tasks.size}"
                )
                // Advanced once per applied refresh, before the state update runs.
                viewModel.taskStateEpoch += 1
                // A field result survives only if it is not the startingFieldResult instance, is clean,
                // is on the user's own ACTIVE tasks, and its plan version still matches a reloaded
                // task.
                viewModel._state.update { latest ->
                    val retainedFieldResult = latest.taskFieldResult?.takeIf { result ->
                        result !== startingFieldResult &&
                            result.planVersion != null &&
                            !result.unknown &&
                            !result.conflict &&
                            (latest.selectedTaskMemberId == null || latest.selectedTaskMemberId == writeMembership.currentUserId) &&
                            latest.taskTab == TaskTab.ACTIVE &&
                            tasks.any { task ->
                                task.id == result.taskId &&
                                    task.myPlan != null &&
                                    task.myPlan.version == result.planVersion
                            }
                    }
                    val retainedPlan = retainedFieldResult != null
                    // Example: a retained result with taskId T sets the reveal request to T; a
                    // null taskId, or no retained result, keeps the previous request.
                    val revealRequestId = if (retainedPlan) {
                        retainedFieldResult.taskId ?: latest.taskRevealRequestId
                    } else {
                        latest.taskRevealRequestId
                    }
                    val taskReport = retainAccessibleTaskReport(latest.taskReport, tasks, membership)
                    // Expanded and searched ids are cleared when no reloaded task carries them, so
                    // the view never points at a task that is gone.
                    val retainedExpandedTaskId = latest.expandedTaskId
                        ?.takeIf { expandedTaskId -> tasks.any { it.id == expandedTaskId } }
                    val searchedTaskId = latest.searchedTaskId
                        ?.takeIf { requestedTaskId -> tasks.any { it.id == requestedTaskId } }
                    latest.copy(
                        isBusy = false,
                        message = null,
                        tasks = tasks,
                        expandedTaskId = retainedExpandedTaskId,
                        taskFeedback = successMessage?.let {
                            // The counter only advances when there is a success message; a null
                            // message clears taskFeedback and leaves the counter as it was.
                            viewModel.nextTaskFeedbackId += 1
                            ActionFeedback(viewModel.nextTaskFeedbackId, it)
                        },
                        taskRevealRequestId = revealRequestId,
                        searchedTaskId = searchedTaskId,
                        taskReport = taskReport,
                    )
                }
            }.onFailure { failure ->
                if (viewModel.isLaunchTaskActionCurrent(writeEpoch, writeMembership)) {
                    viewModel.handleTeamActionFailure(operation, failure)
                } else if (failure is CancellationException) {
                    throw failure
                }
            }
        }
}
