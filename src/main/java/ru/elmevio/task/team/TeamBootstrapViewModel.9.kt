package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.TaskLinkPolicy
import ru.elmevio.task.viewmodel.TaskTab

class TeamBootstrapViewModel(
    application: Application,
    repositoryFactory: () -> TeamRepository = {
        TeamRepository(
            androidPublicConfig = BuildConfig.supabaseAndroidPublicConfig,
            accessTokenProvider = { currentAccessToken(application) },
            refreshTokenProvider = { refreshAccessToken(application) },
        )
    },
    taskRepositoryFactory: (WriteCapabilities?) -> TaskRepository = { capabilities ->
        TaskRepository(
            accessTokenProvider = { currentAccessToken(application) },
            refreshTokenProvider = { refreshAccessToken(application) },
            deviceId = currentCloudDeviceId(application),
            coordinationStore = CloudTaskCoordinationStore(application),
            writeCapabilities = capabilities,
        )
    },
) : AndroidViewModel(application) {
    private var taskStateEpoch = 0L
    private val repository: TeamRepository = repositoryFactory()
    private val taskRepository: TaskRepository = taskRepositoryFactory(null)
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
    private var previousScreen: SupabaseTeamScreen? = null

    fun submitTaskTime(taskId: String, days: Long, minutes: Long) {
        // Zero is allowed. Negative or oversized values, e.g. days = -1, only show a message.
        if (days !in 0..1_000_000L || minutes !in 0..100_000_000L) {
            showMessage("Проверьте введённое время.")
            return
        }
        // A "circle_submit" request goes through beginCompletion as "submit" instead of
        // commandTask. It silently does nothing if the task is not in the loaded list.
        if (_state.value.completionRequestAction == "circle_submit") {
            val task = _state.value.tasks.firstOrNull { it.id == taskId } ?: return
            beginCompletion(
                task = task,
                action = "submit",
                payload = buildJsonObject {
                    put("days", days)
                    put("minutes", minutes)
                },
            )
            return
        }
        commandTask(
            taskId = taskId,
            action = _state.value.completionRequestAction,
            payload = buildJsonObject {
                put("days", days)
                put("minutes", minutes)
            },
        )
    }

    // True only for an active membership whose user and team both match the attempt. Any other
    // membership state gives false.
    private fun TaskWriteAttempt.matchesWriteScope() = (
        (_state.value.membership as? TeamMembershipState.ActiveMembership)
            ?.takeIf { it.currentUserId == userId && it.team.id == teamId } != null
    )

    fun cancelTaskCompletion() {
        _state.update {
            it.copy(
                completionRequestAction = null,
            )
        }
    }

    fun searchTask(query: String) {
        // A search started while busy is ignored without a message.
        if (_state.value.isBusy()) return
        val taskNumber = TaskLinkPolicy.parseNumber(query) ?: run {
            showMessage("Задача не найдена или недоступна для просмотра")
            return
        }
        _state.update { it.copy(taskSearchBusy = true, taskSearchMessage = null) }
        viewModelScope.launch {
            try {
                val activeMembership = _state.value.membership as? TeamMembershipState.ActiveMembership
                if (activeMembership == null) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                    return@launch
                }
                // The epoch is captured before the suspending lookup so later changes can be
                // detected when it returns.
                val requestEpoch = taskStateEpoch
                val resolved = resolveTaskSearch(
                    repository = taskRepository,
                    taskNumber = taskNumber,
                    membership = activeMembership,
                )
                if (resolved == null) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                    return@launch
                }
                // Drop the result if the task state or membership changed while searching.
                if (!acceptsTaskSnapshot(
                        requestEpoch = requestEpoch,
                        currentEpoch = taskStateEpoch,
                        requestedUserId = activeMembership.currentUserId,
                        requestedTeamId = activeMembership.team.id,
                        currentMembership = _state.value.membership,
                    )
                ) return@launch
                // Bumping the epoch makes any other search or load that captured the old value
                // fail acceptsTaskSnapshot. The current screen is saved before it is switched to
                // TASKS.
                taskStateEpoch++
                previousScreen = _state.value.screen
                _state.update {
                    it.copy(
                        taskSearchBusy = false,
                        taskSearchMessage = null,
                        screen = SupabaseTeamScreen.TASKS,
                        tasks = resolved.tasks,
                        taskTreeMemberId = resolved.selectedMemberId,
                        activeTab = TaskTab.ACTIVE,
                        selectedTaskId = resolved.task.id,
                        taskDetailId = resolved.task.id,
                    )
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the coroutine stops normally instead of being
                // reported as a failed search. Kotlin's coroutine CancellationException is this
                // same class on the JVM.
                if (throwable is CancellationException) throw throwable
                // A missing task gets the same message as an unparseable or unresolved query.
                // Other errors go to the shared failure handler.
                if ((throwable as? TeamRpcException)?.businessCode == TeamBusinessErrorCode.TASK_NOT_FOUND) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                } else handleTeamActionFailure("Task search", throwable)
            } finally {
                // Runs on every exit, including early returns, failures and cancellation, so the
                // busy flag never stays set.
                _state.update { it.copy(taskSearchBusy = false) }
            }
        }
    }

}
