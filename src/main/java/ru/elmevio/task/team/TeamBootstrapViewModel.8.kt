package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonPrimitive
import ru.elmevio.task.model.TaskLifecycleProjection
import ru.elmevio.task.notifications.NotificationWriteFence
import ru.elmevio.task.ui.TaskFieldResult

class TeamBootstrapViewModel(application: Application) :
    AndroidViewModel(application) {
    private var taskStateEpoch = 0L
    private val repository = TeamRepository(application)
    private val taskRepository = TaskRepository(application)
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    private val taskWriteAttempts = TaskWriteAttempts()

    private fun executeTaskAttempt(attempt: TaskWriteAttempt) {
        // Task writes take the notification fence for their command first. If another command
        // already holds it, this attempt ends without running. Creation has no task id and skips
        // the fence.
        if (attempt.taskId != null && !NotificationWriteFence.acquire(attempt.taskId, attempt.commandId)) {
            // Finished here so a refused attempt is not left pending or offered for retry.
            taskWriteAttempts.finish(attempt.commandId)
            showMessage("Сначала проверьте результат переноса или команды в уведомлении")
            return
        }
        // Submit and accept are shown optimistically until the write is confirmed.
        _state.update { state ->
            state.copy(
                taskRetryAvailable = false,
                lifecycleProjection = if (attempt.taskId != null && attempt.expectedVersion != null &&
                    attempt.action in setOf("submit", "accept")
                ) {
                    TaskLifecycleProjection(
                        attempt.commandId,
                        attempt.userId,
                        attempt.teamId,
                        attempt.taskId,
                        attempt.expectedVersion,
                        attempt.action,
                    )
                } else {
                    state.lifecycleProjection
                },
            )
        }
        // Only batch archiving and task creation report a success message; other actions pass
        // null.
        val successMessage = when {
            attempt.action == "archive_batch" -> "Завершённые задачи убраны в ваш архив"
            attempt.taskId == null -> "Задача создана"
            else -> null
        }
        launchTaskAction("Task write ${attempt.action}", successMessage) {
            val result = try {
                taskRepository.executeWrite(attempt)
            } catch (e: Throwable) {
                val isRpcError = e is TeamRpcException
                // Only a definitive failure ends the attempt and frees the fence. Any other
                // failure leaves the attempt pending so it can be retried, with the fence still
                // held.
                if (taskWriteIsDefinitive(isRpcError, (e as? PostgrestRestException)?.code)) {
                    taskWriteAttempts.finish(attempt.commandId)
                    attempt.taskId?.let { NotificationWriteFence.release(it, attempt.commandId) }
                    // The write will not be retried, so the optimistic projection is dropped.
                    _state.update { state ->
                        if (state.lifecycleProjection?.commandId == attempt.commandId) {
                            state.copy(lifecycleProjection = null)
                        } else {
                            state
                        }
                    }
                }
                // If the write scope no longer matches, the error is rethrown without touching the
                // current state.
                if (!matchesWriteScope(attempt)) throw e
                if ((e as? TeamRpcException)?.businessCode == TeamBusinessErrorCode.TASK_NOT_FOUND &&
                    attempt.taskId != null
                ) {
                    // The epoch moves before the missing task is dropped and a refresh is queued.
                    taskStateEpoch += 1L
                    _state.update { forgetInaccessibleTask(it, attempt.taskId) }
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
                if (attempt.taskId != null && matchesWriteScope(attempt)) {
                    _state.update {
                        it.copy(
                            taskFieldResult = TaskFieldResult(
                                attempt.userId,
                                attempt.teamId,
                                attempt.taskId,
                                attempt.commandId,
                                canRetry = taskWriteAttempts.pending != null,
                                conflict = (e as? TeamRpcException)?.businessCode in setOf(
                                    TeamBusinessErrorCode.VERSION_CONFLICT,
                                    TeamBusinessErrorCode.PLAN_VERSION_CONFLICT,
                                ),
                            ),
                        )
                    }
                }
                // Retry is offered only while the attempt is still pending. The prompt counter
                // grows on every failure, so each failure yields a new value even when nothing
                // else changes.
                _state.update { state ->
                    state.copy(
                        taskRetryAvailable = taskWriteAttempts.pending != null,
                        taskRetryPrompt = state.taskRetryPrompt + 1L,
                        taskTextWriteResult = if (attempt.action == "edit_text") {
                            // An edit_text attempt must carry a task id; without one, this throws
                            // inside the catch.
                            TaskTextWriteResult(
                                attempt.commandId,
                                requireNotNull(attempt.taskId),
                                canRetry = taskWriteAttempts.pending != null,
                                conflict = (e as? TeamRpcException)?.businessCode ==
                                    TeamBusinessErrorCode.VERSION_CONFLICT,
                            )
                        } else {
                            state.taskTextWriteResult
                        },
                    )
                }
                throw e
            }
            // The attempt is finished and the fence released before the scope check, so a scope
            // change cannot leave the fence held.
            taskWriteAttempts.finish(attempt.commandId)
            attempt.taskId?.let { NotificationWriteFence.release(it, attempt.commandId) }
            if (!matchesWriteScope(attempt)) return@launchTaskAction
            // Confirmation is applied only if the projection still belongs to this command, so a
            // newer command's projection is kept.
            _state.update { state ->
                if (state.lifecycleProjection?.commandId == attempt.commandId) {
                    state.copy(
                        lifecycleProjection = state.lifecycleProjection.copy(confirmedVersion = result.version),
                    )
                } else {
                    state
                }
            }
            if (attempt.action == "archive_batch") {
                _state.update { it.copy(archivedBatchCommandId = attempt.commandId) }
            }
            // Only a cached copy no newer than the confirmed version is checked. A higher cached
            // version already reflects a later state.
            _state.value.tasks
                .firstOrNull { it.id == attempt.taskId && it.version <= result.version }
                ?.takeIf { losesTaskAccessAfterObserverWrite(it, attempt) }
                ?.let { task ->
                    taskStateEpoch += 1L
                    _state.update { forgetInaccessibleTask(it, task.id) }
                }
            if (attempt.action == "set_privacy") {
                // The flag is compared as text. A missing key gives null and leaves the task in
                // place.
                val isPrivate = attempt.payload["isPrivate"]?.jsonPrimitive?.content
                if (isPrivate == "true") {
                    val task = _state.value.tasks.firstOrNull { it.id == attempt.taskId }
                    if (task != null) {
                        val actionRights = task.actionRights
                        // A task with unknown action rights is kept. It is dropped only when
                        // rights are known and show no participation.
                        if (actionRights != null && !actionRights.isParticipant) {
                            _state.update { forgetInaccessibleTask(it, requireNotNull(attempt.taskId)) }
                        }
                    }
                }
            }
            if (attempt.taskId != null) {
                _state.update {
                    it.copy(
                        taskFieldResult = TaskFieldResult(
                            attempt.userId,
                            attempt.teamId,
                            attempt.taskId,
                            attempt.commandId,
                            result.version,
                            planVersion = result.planVersion,
                        ),
                    )
                }
            }
            if (attempt.action == "edit_text") {
                _state.update {
                    it.copy(
                        taskTextWriteResult = TaskTextWriteResult(attempt.commandId, result.taskId, result.version),
                    )
                }
            }
            if (attempt.action == "edit_draft") {
                _state.update {
                    it.copy(draftSaveCommandId = attempt.commandId, draftSaveTaskId = attempt.taskId)
                }
            }
            if (attempt.action == "set_due") {
                _state.update {
                    it.copy(dueSaveCommandId = attempt.commandId, dueSaveTaskId = attempt.taskId)
                }
            }
            if (attempt.action == "message") {
                _state.update {
                    it.copy(messageSentCommandId = attempt.commandId, messageSentTaskId = attempt.taskId)
                }
            }
            // Runs last, so every success clears the retry offer and any shown error.
            _state.update {
                completeCreationDraft(it, attempt, result.taskId).copy(
                    taskRetryAvailable = false,
                    error = null,
                )
            }
        }
    }

}
