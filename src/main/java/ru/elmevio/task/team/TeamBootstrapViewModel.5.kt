package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskRolePolicy
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.calculateTaskPermissions

class TeamBootstrapViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state: MutableStateFlow<TeamBootstrapUiState>
    private val taskWriteAttempts: TaskWriteAttempts
    private val completionJournal: CompletionJournal

    /**
     * Any earlier delegated-private choice is cleared. A public task is WORK. A private task is
     * PERSONAL when assigned to the current user (or unassigned), otherwise PRIVATE.
     */
    fun selectNewTaskPrivacy(isPrivate: Boolean) {
        _state.update { state ->
            state.editCreationDraft {
                // Without an active membership both sides fall back to null, so a private task
                // becomes PERSONAL only when no assignee is chosen.
                val active = it.membership as? TeamMembershipState.ActiveMembership
                it.copy(
                    newTaskPrivate = isPrivate,
                    newTaskDelegatedPrivate = null,
                    newTaskMode = if (!isPrivate) TaskAccessMode.WORK
                    else if ((it.newTaskAssigneeId ?: active?.currentUserId) == active?.currentUserId)
                        TaskAccessMode.PERSONAL else TaskAccessMode.PRIVATE
                )
            }
        }
    }

    fun toggleTaskExpanded(taskId: String) {
        _state.update { state -> state.copy(expandedTaskId = if (state.expandedTaskId == taskId) null else taskId) }
    }

    fun toggleTaskProfile() {
        _state.update { it.copy(isTaskProfileExpanded = !it.isTaskProfileExpanded) }
    }

    /**
     * Clears feedback only if the id still matches, so a newer message shown meanwhile is not
     * dropped.
     */
    fun consumeTaskFeedback(id: Long) {
        _state.update {
            if (it.taskFeedback?.id == id) {
                it.copy(taskFeedback = null)
            } else {
                it
            }
        }
    }

    /**
     * Clears the reveal request only if it still targets this task.
     */
    fun consumeTaskReveal(taskId: String) {
        _state.update {
            if (it.taskRevealRequestId == taskId) it.copy(taskRevealRequestId = null) else it
        }
    }

    fun taskPermissions(task: Task): TaskPermissions {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership
        return calculateTaskPermissions(
            task,
            active?.currentUserProfile(),
            active?.companyProfile(),
            active?.userProfiles().orEmpty()
        )
    }

    fun createTask() {
        if (_state.value.isBusy) return
        // A pending failed write is offered for retry instead of starting a second creation.
        if (offerPendingTaskRetry()) return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Captured before the snapshot below, so the checks see the defaults.
        _state.update { it.captureCreationDefault() }
        val state = _state.value
        TaskRolePolicy.reviewersError(state.newTaskAssigneeId ?: active.currentUserId, state.newTaskAuthorizerIds)?.let {
            showMessage(it)
            return
        }
        val createsPlanningTask = (state.newTaskAssigneeId ?: active.currentUserId) != active.currentUserId
        // A task assigned to someone else needs an explicit mode or delegated choice. Otherwise
        // preferences are loaded and the user must retry.
        if (createsPlanningTask && state.newTaskMode == null && state.newTaskDelegatedPrivate == null) {
            loadPlanningTimes()
            showMessage("Загружаем личное предпочтение доступа. Повторите создание после загрузки или выберите доступ явно.")
            return
        }
        val text = normalizeTaskText(_state.value.newTaskText)
        // Both the raw and the normalized text must fit the 500 limit, and the normalized text
        // must not be empty.
        if (text.isEmpty() || !TaskTextLimits.within(state.newTaskText, 500) || !TaskTextLimits.within(text, 500)) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return
        }
        executeTaskAttempt(state.beginCreationAttempt(taskWriteAttempts))
    }

    fun advanceTask(taskId: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Only the latest entry for this user, team and task decides.
        val entry = completionJournal.entries.findLast {
            it.owner == active.currentUserId && it.team == active.team.id && it.taskId == taskId
        }
        // A submit or accept the task has not moved past yet is undone instead of advancing again.
        if (entry != null && entry.action in setOf("submit", "accept") && !entry.desiredReverse &&
            (task.version <= (entry.confirmedVersion ?: entry.version) ||
                task.myCompletionCommandId == entry.commandId)
        ) {
            if (!entry.canReverse) {
                completionError("Нет прав вернуть задачу")
                return
            }
            try {
                // State refreshes only when the journal reports a change. A thrown error leaves
                // the state untouched.
                if (completionJournal.reverse(entry.commandId)) {
                    _state.update { it.copy(completions = completionJournal.entries) }
                    processCompletions()
                }
            } catch (e: Exception) {
                completionError("Не сохранено: повторите действие")
            }
            return
        }
        // A new action waits until the previous one is settled and the task version has caught up
        // with its reverse or reopen.
        if (entry != null && !entry.settled) {
            completionError("Действие ещё не завершено")
            return
        }
        if (entry?.reverseVersion != null && task.version < entry.reverseVersion) {
            completionError("Действие ещё не завершено")
            return
        }
        if (entry?.action == "reopen" && task.version < entry.confirmedVersion ?: entry.version) {
            completionError("Действие ещё не завершено")
            return
        }
        val permissions = taskPermissions(task)
        // Each status allows one forward step: active to submit, pending_acceptance to accept,
        // completed to reopen.
        val (action, payload) = when {
            task.status == "active" && permissions.canCompleteActive -> "submit" to buildJsonObject {}
            task.status == "pending_acceptance" && permissions.canAccept -> "accept" to buildJsonObject {}
            task.status == "completed" && permissions.canReturn -> "reopen" to buildJsonObject {}
            else -> {
                completionError("Нет прав завершить задачу")
                return
            }
        }
        beginCompletion(task, action, payload)
    }

}
