package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.elmevio.task.model.TaskDueChoice

class TeamBootstrapViewModel(
    application: Application,
    private val repository: TeamRepository,
    private val taskRepository: TaskRepository,
    private val instanceId: Int,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(
        TeamBootstrapUiState()
    )
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
    private val taskWriteAttempts = TaskWriteAttempts()
    private var isForeground = false
    private var pollingJob: Job? = null
    private var realtimeScope: TeamRealtimeScope? = null
    private var taskStateEpoch = 0L

    // What kind of failure happened — network, session, or something else.
    private enum class TeamFailureCategory { NETWORK, SESSION, UNKNOWN }

    private suspend fun loadMembershipState(trigger: TeamRefreshTrigger) {
        try {
            // Capture the epoch before any repository call, so a task write that lands during
            // loading can be detected below.
            val loadEpoch = taskStateEpoch
            val loaded = normalizeLoadedState(repository.loadCurrentMembershipState())
            val loadedTasks = (loaded as? TeamMembershipState.ActiveMembership)?.let { activeMembership ->
                taskRepository.loadTasks(activeMembership.team.id, projectionMember(activeMembership))
            } ?: emptyList()
            // A task write happened while loading; the loaded snapshot is stale, so load again.
            if (loadEpoch != taskStateEpoch) {
                // Nothing is applied from the stale snapshot, so the current state, including
                // isLoading, stays as it is until the queued refresh finishes.
                queueRefresh(TeamRefreshTrigger.REALTIME_CHANGE)
                return
            }
            // Bumping the epoch once this snapshot is accepted makes any other load that started
            // earlier fail the check above, so an older, slower result cannot overwrite this one.
            taskStateEpoch++
            _state.update { current ->
                val enteringTasks = TeamNavigationPolicy.entersWorkspace(current.membership, loaded)
                val refreshedScreen = when (loaded) {
                    is TeamMembershipState.ActiveMembership -> TeamRoleManagementPolicy.screenAfterRefresh(
                        current.screen,
                        loaded,
                    )
                    else -> current.screen
                }
                // Entering the workspace opens TASKS for the current user and resets the new-task
                // draft, bumping its generation. Otherwise the draft is kept, and ids for
                // expanded, searched or completion-requested tasks are dropped once their task is
                // no longer in the loaded list.
                current.copy(
                    membership = loaded,
                    error = null,
                    isLoading = false,
                    screen = if (enteringTasks) SupabaseTeamScreen.TASKS else refreshedScreen,
                    expandedSettingsSection = if (refreshedScreen == SupabaseTeamScreen.HOME) {
                        null
                    } else {
                        current.expandedSettingsSection
                    },
                    expandedRoleMemberId = if (refreshedScreen == SupabaseTeamScreen.HOME) {
                        null
                    } else {
                        current.expandedRoleMemberId
                    },
                    tasks = loadedTasks,
                    selectedTaskMemberId = if (enteringTasks) {
                        (loaded as TeamMembershipState.ActiveMembership).currentUserId
                    } else {
                        current.selectedTaskMemberId
                    },
                    expandedTaskId = current.expandedTaskId?.takeIf { taskId -> loadedTasks.any { it.id == taskId } },
                    newTaskMode = if (enteringTasks) null else current.newTaskMode,
                    newTaskDelegatedPrivate = if (enteringTasks) null else current.newTaskDelegatedPrivate,
                    newTaskDraftStarted = if (enteringTasks) false else current.newTaskDraftStarted,
                    newTaskDraftGeneration = if (enteringTasks) current.newTaskDraftGeneration + 1 else current.newTaskDraftGeneration,
                    newTaskIsPrivate = if (enteringTasks) true else current.newTaskIsPrivate,
                    newTaskAssigneeId = if (enteringTasks) null else current.newTaskAssigneeId,
                    newTaskAcceptorId = if (enteringTasks) null else current.newTaskAcceptorId,
                    newTaskAuthorizerIds = if (enteringTasks) emptyList() else current.newTaskAuthorizerIds,
                    newTaskObserverIds = if (enteringTasks) emptyList() else current.newTaskObserverIds,
                    newTaskAuthorizerId = if (enteringTasks) null else current.newTaskAuthorizerId,
                    newTaskText = if (enteringTasks) "" else current.newTaskText,
                    newTaskDueLocal = if (enteringTasks) null else current.newTaskDueLocal,
                    newTaskPlanChoice = if (enteringTasks) TaskDueChoice.TODAY else current.newTaskPlanChoice,
                    searchedTaskId = current.searchedTaskId?.takeIf { taskId -> loadedTasks.any { it.id == taskId } },
                    taskReport = retainAccessibleTaskReport(
                        current.taskReport,
                        loadedTasks,
                        loaded as? TeamMembershipState.ActiveMembership,
                    ),
                    completionRequestTaskId = current.completionRequestTaskId?.takeIf { taskId ->
                        loadedTasks.any { it.id == taskId && !it.isClosed }
                    },
                )
            }
            RealtimeTelemetry.debug("refresh completed instance=$instanceId trigger=$trigger userId=${currentUserIdForLog(loaded)} teamId=${currentTeamIdForLog(loaded)} taskCount=${loadedTasks.size} membership=${loaded::class.simpleName}")
            // && binds tighter than ||, so planning times reload when the signed-in user changed,
            // or when they were never loaded and no error was recorded.
            if (loaded is TeamMembershipState.ActiveMembership &&
                (_state.value.planningTimesOwnerId != loaded.currentUserId ||
                    _state.value.planningTimes.saved == null && _state.value.planningTimes.error == null)
            ) {
                loadPlanningTimes()
            }
            // Realtime is only subscribed while the screen is in the foreground.
            if (isForeground) ensureRealtimeSubscription(TeamRefreshPolicy.realtimeScope(loaded))
        } catch (failure: Throwable) {
            // Coroutine cancellation must propagate rather than be shown to the user as a load
            // failure.
            if (failure is CancellationException) throw failure
            val failureCategory = classifyFailure(failure)
            RealtimeTelemetry.warning("refresh failed instance=$instanceId trigger=$trigger category=$failureCategory userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}", failure)
            logFailure("Team state load", failureCategory, failure)
            _state.update { current ->
                if (TeamRefreshPolicy.shouldShowRefreshFailure(current.membership, failureCategory == TeamFailureCategory.SESSION)) current.copy(
                    isLoading = false,
                    membership = when (failureCategory) {
                        TeamFailureCategory.SESSION -> TeamMembershipState.SessionRequired
                        else -> TeamMembershipState.LoadFailed(loadFailureMessage(failureCategory))
                    },
                ) else current.copy(isLoading = false, error = null)
            }
            // Once the session is gone, realtime updates cannot be received, so the subscription
            // is dropped.
            if (_state.value.membership is TeamMembershipState.SessionRequired) stopRealtimeSubscription()
        }
    }

    /**
     * Log helpers fall back to "unavailable" when no user or team is known.
     */
    private fun currentUserIdForLog(
        membership: TeamMembershipState = _state.value.membership,
    ): String = (membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: "unavailable"

    private fun currentTeamIdForLog(
        membership: TeamMembershipState = _state.value.membership,
    ): String = when (membership) {
        is TeamMembershipState.ActiveMembership -> membership.team.id
        is TeamMembershipState.PendingApproval -> membership.teamId
        else -> "unavailable"
    }

    override fun onCleared() {
        taskWriteAttempts.clear()
        RealtimeTelemetry.debug(
            "ViewModel cleared instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}",
        )
        // Stop polling and realtime before the base class finishes clearing.
        pollingJob?.cancel()
        stopRealtimeSubscription()
        super.onCleared()
    }
}
