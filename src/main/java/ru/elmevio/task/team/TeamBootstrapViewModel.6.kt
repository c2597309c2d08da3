package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.ui.sectionTaskComparator
import ru.elmevio.task.ui.taskSection
import ru.elmevio.task.viewmodel.ActionFeedback

class TeamBootstrapViewModel(
    application: Application,
    private val repository: TeamRepository,
    private val taskRepository: TaskRepository,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    private var nextTaskFeedbackId = 0L
    private var taskStateEpoch = 0L
    private val completionJournal = CompletionJournal(
        VaultBackedSessionStore(application),
    )
    private val taskWriteAttempts = TaskWriteAttempts(
        repository = taskRepository,
        store = VaultBackedSessionStore(application),
    )
    private var completionSending = false
    private fun beginCompletion(task: Task, action: String, payload: JsonObject) {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (_state.value.isBusy || taskWriteAttempts.pending != null) {
            completionError("Сначала завершите предыдущее действие")
            return
        }
        // A submit on a team with time tracking and no "days" value opens the submit prompt for
        // this task instead of writing; the journal and the fence are left untouched.
        if (
            action == "submit" &&
            active.team.timeTrackingEnabled &&
            "days" !in payload
        ) {
            _state.update { it.copy(circleSubmitTaskId = task.id, circleSubmitAuthorId = "circle_submit") }
            return
        }
        val commandId = java.util.UUID.randomUUID().toString()
        // The fence is keyed by task and command id; if another write already holds this task,
        // nothing is journalled.
        if (
            !ru.elmevio.task.notifications.NotificationWriteFence.acquire(
                task.id,
                commandId,
            )
        ) {
            completionError("Сначала завершите предыдущее действие")
            return
        }

        // One clock instance is shared by every section and sort call below, so the tapped task
        // and the list are judged at the same instant and in the team's time zone.
        val clock = Clock.systemUTC()
        val timezoneId = active.team.timezoneName
        val ownerId = _state.value.selectedTaskMemberId ?: active.currentUserId
        val privateScope = ownerId == active.currentUserId
        val section = taskSection(
            task,
            previousAssistantState = privateScope,
            timeZoneId = timezoneId,
            clock = clock,
        )
        val visibleSection = _state.value.tasks
            .filter {
                taskSection(
                    it,
                    previousAssistantState = privateScope,
                    timeZoneId = timezoneId,
                    clock = clock,
                ) == section
            }
            .sortedWith(
                sectionTaskComparator(
                    previousAssistantState = privateScope,
                    timeZoneId = timezoneId,
                    clock = clock,
                ),
            )
        val index = visibleSection.indexOfFirst { it.id == task.id }
        // A submit completes at once only when the creator, assignee and effective approver are
        // the same user; otherwise it waits for acceptance.
        val nextTaskState = when (action) {
            "reopen" -> "active"
            "accept" -> "completed"
            else -> if (task.creatorId == task.assigneeId && task.effectiveApproverId == task.assigneeId) {
                "completed"
            } else {
                "pending_acceptance"
            }
        }
        // The local date is taken in the team's time zone, not the device's.
        val today = java.time.LocalDate.now(java.time.ZoneId.of(timezoneId)).toString()
        val entry = CompletionEntry(
            owner = active.currentUserId,
            team = active.team.id,
            taskId = task.id,
            commandId = commandId,
            taskVersion = task.version,
            taskAction = action,
            payload = payload,
            section = section.name,
            previousTaskId = visibleSection.getOrNull(index - 1)?.id,
            nextTaskId = visibleSection.getOrNull(index + 1)?.id,
            nextTaskState = nextTaskState,
            reverseAvailable = task.actionRights?.canReverseCompletion == true,
            ownerId = ownerId,
            localDate = today,
            startedLocally = true,
            myPlanMovedAt = task.myPlan?.movedAt?.time,
            myPlanControlAt = task.myPlan?.controlAt?.time,
            // New entries are ordered after every entry already in the journal.
            actionOrder = (completionJournal.entries.maxOfOrNull { it.actionOrder } ?: 0L) + 1,
        )
        // If the journal cannot persist the entry, the fence is released so the task is not left
        // blocked.
        try {
            completionJournal.begin(entry)
        } catch (_: Exception) {
            ru.elmevio.task.notifications.NotificationWriteFence.release(task.id, commandId)
            completionError("Не сохранено: повторите действие")
            return
        }
        _state.update { it.copy(pendingCompletions = completionJournal.entries, circleSubmitTaskId = null) }
        processCompletions()
    }

    private fun processCompletions() {
        // At most one write is in flight; the flag is cleared in the finally block of the launched
        // coroutine.
        if (completionSending) return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Only the current user's entries for the current team are sent; entries of other accounts
        // stay in the journal untouched.
        val entry = completionJournal.entries.firstOrNull {
            !it.settled && it.owner == active.currentUserId && it.team == active.team.id
        } ?: return
        val attempt = entry.attempt()
        // If the task's fence is held elsewhere, the entry stays queued and nothing is sent.
        if (
            !ru.elmevio.task.notifications.NotificationWriteFence.acquire(
                entry.taskId,
                attempt.commandId,
            )
        ) return
        completionSending = true
        viewModelScope.launch {
            var sent = false
            try {
                // The entry is marked dispatched before the network call, so a later failure knows
                // the write may already have reached the server.
                completionJournal.markDispatched(attempt.commandId)
                val result = taskRepository.executeWrite(attempt)
                completionJournal.confirmed(attempt.commandId, result.version); sent = true
                ru.elmevio.task.notifications.NotificationWriteFence.release(
                    entry.taskId,
                    attempt.commandId,
                )
                // State and refresh are touched only when the attempt belongs to the scope now
                // shown.
                if (matchesWriteScope(attempt)) {
                    taskStateEpoch++
                    _state.update { it.copy(pendingCompletions = completionJournal.entries) }
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
            } catch (cause: Throwable) {
                // Cancellation is rethrown; the entry stays unsettled and the finally block still
                // clears the sending flag.
                if (cause is CancellationException) throw cause
                val code = (cause as? PostgrestRestException)?.code
                // A write that was already dispatched may come back as not allowed or not found;
                // such an entry is not rejected, the list is refreshed instead.
                val unprovedReverse = if (entry.reverseCommandId == null) entry.dispatched else entry.reverseDispatched
                val alreadyGone = unprovedReverse &&
                    (cause as? TeamRpcException)?.businessCode in setOf(
                        TeamBusinessErrorCode.NOT_ALLOWED,
                        TeamBusinessErrorCode.TASK_NOT_FOUND,
                    )
                // The two listed codes never reject the entry. An entry that may already have been
                // applied is not rejected either. Only failures judged definitive are rejected.
                if (code !in setOf("PGRST301", "PGRST302") && !alreadyGone && taskWriteIsDefinitive(cause is TeamRpcException, code)) {
                    completionJournal.reject(attempt.commandId)
                    ru.elmevio.task.notifications.NotificationWriteFence.release(
                        entry.taskId,
                        attempt.commandId,
                    )
                    if (matchesWriteScope(attempt)) {
                        _state.update { it.copy(pendingCompletions = completionJournal.entries) }
                        completionError(
                            if ((cause as? TeamRpcException)?.businessCode ==
                                TeamBusinessErrorCode.NOT_ALLOWED
                            ) {
                                "Не выполнено: нет прав"
                            } else {
                                "Не выполнено: задача изменилась"
                            },
                        )
                        queueRefresh(TeamRefreshTrigger.MANUAL)
                    }
                }
                if (alreadyGone && matchesWriteScope(attempt)) {
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
            } finally {
                completionSending = false
            }
            // After a confirmed write, continue with the next queued completion.
            if (sent) processCompletions()
        }
    }

    /**
     * The id grows on every call, so the same message shown twice still counts as new feedback.
     */
    private fun completionError(message: String) {
        _state.update {
            it.copy(
                completionError = ActionFeedback(++nextTaskFeedbackId, message),
            )
        }
    }

    fun returnTask(taskId: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        if (!taskPermissions(task).canReturn) return
        val action = if (task.isClosed) "reopen" else "return"
        commandTask(taskId, action, buildJsonObject { })
    }

    fun changeTaskApprover(taskId: String, approverId: String?) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        val permissions = taskPermissions(task)
        // Nothing is sent without either right, or when the approver would not change.
        if ((!permissions.canChangeActiveApprover && !permissions.canDelegateAcceptance) ||
            approverId == task.effectiveApproverId
        ) {
            return
        }
        commandTask(
            taskId = taskId,
            action = "set_acceptor",
            payload = buildJsonObject { put("userId", approverId) },
        )
    }

    fun updateTaskContent(taskId: String, text: String, description: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        if (!taskPermissions(task).canEditContent) return
        val normalized = normalizeTaskText(text)
        // Both the raw and the normalized text must fit 500 characters, and text that normalizes
        // to empty is refused.
        if (normalized.isEmpty() || !TaskTextLimits.within(text, 500) || !TaskTextLimits.within(normalized, 500)) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return
        }
        commandTask(
            taskId = taskId,
            action = "edit_text",
            payload = buildJsonObject { put("text", normalized) },
        )
    }

}
