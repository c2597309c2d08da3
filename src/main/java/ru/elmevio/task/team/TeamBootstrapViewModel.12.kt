package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elmevio.task.model.TaskDueChoice

class TeamBootstrapViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val lifecycleEpoch = AtomicLong()
    /**
     * Process-wide sequence number that tells instances apart in telemetry lines.
     */
    private val instanceId = nextInstanceId.incrementAndGet()
    private val _state =
        MutableStateFlow(
            TeamBootstrapUiState(
                isLoading = true,
            ),
        )
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
    /**
     * Increases once per task action; a result is applied only while its own epoch is still the
     * newest.
     */
    private var taskStateEpoch = 0L

    private fun decideJoinRequest(
        requestId: String,
        approve: Boolean,
    ) {
        // Only one action at a time; a call made while busy is ignored.
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            val operation = if (approve) "approve-join-request" else "reject-join-request"
            mutate(operation) {
                repository.decideJoinRequest(requestId, approve).getOrThrow()
            }.onSuccess {
                refreshAfterAction(if (approve) "Заявка принята." else "Заявка отклонена.")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                RealtimeTelemetry.failure("operation=$operation", error)
                _state.update { it.copy(isBusy = false, error = userMessage(error)) }
            }
        }
    }

    private fun launchRoleAction(
        operation: String,
        successMessage: String,
        action: suspend () -> Unit,
    ) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            mutate("roleAction:$operation", action)
                .onSuccess {
                    try {
                        // The mutation has already succeeded, so the refresh runs under
                        // NonCancellable and still completes if the launching scope is cancelled
                        // meanwhile.
                        withContext(NonCancellable) { refreshAfterAction(successMessage) }
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so only real refresh errors are reported to the
                        // user.
                        throw cancellation
                    } catch (error: Throwable) {
                        RealtimeTelemetry.error("action refresh failed instance=$instanceId operation=$operation errorType=${error::class.simpleName}")
                        _state.update { it.copy(error = userMessage(error)) }
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // A stale-projection conflict is handled by reloading from the attached
                    // snapshot instead of showing an error.
                    if (error is StaleTaskProjectionException) {
                        refreshTasksAfterConflict(operation, error.snapshot, error.message ?: "")
                    } else {
                        RealtimeTelemetry.failure("operation=$operation", error)
                        _state.update { it.copy(isBusy = false, error = userMessage(error)) }
                    }
                }
        }
    }

    private suspend fun refreshAfterAction(message: String) {
        val refreshedState = repository.loadCurrentMembershipState()
        // Any state other than an active membership yields an empty task list.
        val activeMembership = refreshedState as? TeamMembershipState.ActiveMembership
        val refreshedTasks =
            if (activeMembership == null) {
                emptyList()
            } else {
                taskRepository.loadTasks(
                    activeMembership.team.id,
                    projectionMember(activeMembership),
                )
            }
        RealtimeTelemetry.debug("action refresh completed instance=$instanceId taskCount=${refreshedTasks.size} membership=${refreshedState::class.simpleName}")
        // Entering the workspace resets the task draft and bumps its generation, for example 3 to
        // 4, so views keyed on it start a fresh draft.
        _state.update { current ->
            val resetToTasks =
                TeamNavigationPolicy.entersWorkspace(current.membership, refreshedState)
            val ownerMember =
                activeMembership?.members?.firstOrNull {
                    it.id == activeMembership.currentUserId
                }
            current.copy(
                isBusy = false,
                membership = refreshedState,
                message = message,
                tasks = refreshedTasks,
                screen = if (resetToTasks) SupabaseTeamScreen.TASKS else current.screen,
                selectedTaskMemberId =
                    if (resetToTasks) activeMembership?.currentUserId else current.selectedTaskMemberId,
                newTaskIsPrivate = if (resetToTasks) true else current.newTaskIsPrivate,
                newTaskAssigneeId = if (resetToTasks) null else current.newTaskAssigneeId,
                newTaskAcceptorId = if (resetToTasks) null else current.newTaskAcceptorId,
                newTaskAuthorizerIds = if (resetToTasks) emptyList() else current.newTaskAuthorizerIds,
                newTaskObserverIds = if (resetToTasks) emptyList() else current.newTaskObserverIds,
                newTaskAuthorizerId = if (resetToTasks) null else current.newTaskAuthorizerId,
                newTaskText = if (resetToTasks) "" else current.newTaskText,
                newTaskMode = if (resetToTasks) null else current.newTaskMode,
                newTaskDelegatedPrivate = if (resetToTasks) null else current.newTaskDelegatedPrivate,
                newTaskDraftStarted = if (resetToTasks) false else current.newTaskDraftStarted,
                newTaskDraftGeneration =
                    if (resetToTasks) current.newTaskDraftGeneration + 1 else current.newTaskDraftGeneration,
                newTaskDueLocal = if (resetToTasks) null else current.newTaskDueLocal,
                newTaskPlanChoice = if (resetToTasks) TaskDueChoice.TODAY else current.newTaskPlanChoice,
                taskReport = retainAccessibleTaskReport(current.taskReport, refreshedTasks, activeMembership),
                teamName =
                    if (current.screen == SupabaseTeamScreen.TEAM_SETTINGS) {
                        activeMembership?.team?.name ?: current.teamName
                    } else {
                        current.teamName
                    },
                accountSurname =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.surname ?: current.accountSurname
                    } else {
                        current.accountSurname
                    },
                accountPhone =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.phone ?: current.accountPhone
                    } else {
                        current.accountPhone
                    },
                accountBirthday =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.birthday?.toLocalDateValue()
                    } else {
                        current.accountBirthday
                    },
            )
        }
    }

    private fun launchTaskAction(
        operation: String,
        successMessage: String,
        action: suspend () -> Unit,
    ) {
        if (_state.value.isBusy) return
        // Bumped before the membership check, so any earlier task action stops being current even
        // when this call then returns early.
        val epoch = ++taskStateEpoch
        val actorMembership =
            _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Captured before the action runs, so a failure restores the field result that was shown
        // when the action started.
        val resultKey = _state.value.taskFieldResult
        _state.update {
            it.copy(
                isBusy = true,
                message = null,
            )
        }

        // True while the same user is still acting in the same team.
        fun currentActorScope(): Boolean {
            val membership =
                _state.value.membership as? TeamMembershipState.ActiveMembership ?: return false
            return membership.currentUserId == actorMembership.currentUserId &&
                membership.team.id == actorMembership.team.id
        }

        // True while no newer task action has started and the actor scope is unchanged.
        fun currentScope(): Boolean =
            acceptsTaskSnapshot(
                epoch,
                taskStateEpoch,
                actorMembership.currentUserId,
                actorMembership.team.id,
                _state.value.membership,
            )

        // UNDISPATCHED runs this body at once in the caller, up to its first suspension, so the
        // cleanup and the scope check start before launchTaskAction returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            withTaskActionCleanup(
                {
                    if (currentActorScope()) {
                        _state.update { it.copy(isBusy = false) }
                    }
                },
            ) {
                mutate("taskAction:$operation") {
                    // Checked inside mutate so an action that went stale before it ran fails here
                    // instead of writing against another user or team.
                    check(currentScope()) { "Действие устарело после смены участника или команды." }
                    action()
                }.onSuccess {
                    val refreshedTasks =
                        taskRepository.loadTasks(
                            actorMembership.team.id,
                            projectionMember(actorMembership),
                        )
                    // The reload suspends, so the scope is checked again: a newer task action or a
                    // member or team switch must not be overwritten by this older result.
                    if (!currentScope()) return@onSuccess
                    _state.update { current ->
                        current.copy(
                            isBusy = false,
                            message = successMessage,
                            tasks = refreshedTasks,
                            taskReport =
                                retainAccessibleTaskReport(current.taskReport, refreshedTasks, actorMembership),
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    if (error is StaleTaskProjectionException) {
                        refreshTasksAfterConflict(operation, error.snapshot, error.message.orEmpty())
                    } else {
                        RealtimeTelemetry.failure("operation=$operation", error)
                        // Telemetry is still sent for a stale failure; only the UI update is
                        // dropped.
                        if (!currentScope()) return@onFailure
                        _state.update { current ->
                            current.copy(
                                isBusy = false,
                                error = userMessage(error),
                                taskFieldResult = resultKey,
                                errorIsDraftValidation = error.isLocalDraftValidation,
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val nextInstanceId = AtomicInteger()
    }
}
