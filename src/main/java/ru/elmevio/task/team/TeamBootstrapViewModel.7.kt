package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.model.TaskRolePolicy

class TeamBootstrapViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(
        TeamBootstrapUiState(
            deviceLabel = DeviceIdentityStore(application).deviceLabel(),
        )
    )
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()

    /**
     * Its pending attempt blocks new writes until it is retried or cleared.
     */
    private val taskWriteAttempts = TaskWriteAttempts()

    fun selectNewTaskPlan(choice: TaskDueChoice, value: String) = _state.update { state ->
        editCreationDraft(state) {
            it.copy(
                newTaskDueDate = value,
                newTaskDueChoice = choice,
            )
        }
    }

    fun selectNewTaskMode(value: TaskAccessMode) = _state.update { state ->
        editCreationDraft(state) {
            it.copy(
                newTaskViewOnly = value != TaskAccessMode.WORK,
                newTaskMode = value,
            )
        }
    }

    fun selectNewTaskAssignee(userId: String) = _state.update { state ->
        selectCreationAssignee(state, userId)
    }

    fun selectNewTaskAcceptor(userId: String) = updateCreationMembers(listOfNotNull(userId)) {
        it.copy(
            newTaskAcceptorId = userId,
        )
    }

    fun selectNewTaskAuthorizers(ids: List<String>) = updateCreationMembers(ids) { state ->
        val currentUserId = (state.membership as? TeamMembershipState.ActiveMembership)
            ?.currentUserId
        // When no assignee is chosen, the reviewer policy is checked against the current user.
        val policyError = TaskRolePolicy.reviewersError(
            assigneeId = state.newTaskAssigneeId ?: currentUserId,
            authorizerIds = ids,
        )
        if (policyError != null) {
            state.copy(
                error = policyError,
            )
        } else {
            val assignedToOther =
                (state.newTaskAssigneeId ?: currentUserId) != currentUserId
            // When the task stays with the current user, the authorizers are left as they were.
            if (assignedToOther) {
                val canonicalIds = ids.distinct()
                state.copy(
                    newTaskAuthorizerId = ids.firstOrNull(),
                    newTaskAuthorizerIds = canonicalIds,
                )
            } else {
                state
            }
        }
    }

    fun selectNewTaskObservers(ids: List<String>) = updateCreationMembers(ids) {
        it.copy(
            newTaskObserverIds = ids.distinct(),
        )
    }

    // Applies the change only when every id belongs to an active, non-deleted team member.
    private fun updateCreationMembers(
        ids: List<String>,
        transform: (TeamBootstrapUiState) -> TeamBootstrapUiState,
    ) = _state.update { state ->
        val membership = state.membership as? TeamMembershipState.ActiveMembership
        val activeIds = membership?.members?.filter { member ->
            member.isActive && member.deletedAt == null
        }?.map { it.id }.orEmpty()
        // One id that is not an active member rejects the whole list, and the state is left
        // unchanged. Nothing changes while busy or while a write is pending.
        if (state.isBusy || state.hasPendingTaskWrite || ids.any { it !in activeIds }) {
            state
        } else {
            editCreationDraft(state, transform)
        }
    }

    /**
     * A single authorizer goes through the same membership and policy checks as a list.
     */
    fun selectNewTaskAuthorizer(userId: String) = selectNewTaskAuthorizers(listOfNotNull(userId))

    fun commandTask(taskId: String, action: String, payload: JsonObject) {
        startTaskCommand(taskId, action, payload)
    }

    fun saveTaskField(
        taskId: String,
        action: String,
        version: Long,
        payload: JsonObject,
    ): String? =
        startTaskCommand(taskId, action, payload, version)

    fun sendTaskMessage(taskId: String, body: String) = startTaskCommand(
        taskId = taskId,
        action = "message",
        payload = buildJsonObject { put("body", body) },
    )

    fun saveTaskDue(taskId: String, expectedVersion: Long, payload: JsonObject): String? =
        startTaskCommand(taskId, "set_due", payload, expectedVersion)

    fun saveTaskText(taskId: String, expectedVersion: Long, text: String): String? {
        val payload = textEditPayload(text)
        // A null payload means the text was rejected. No write starts, and null is returned.
        if (payload == null) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return null
        }
        return startTaskCommand(taskId, "edit_text", payload, expectedVersion)
    }

    private fun startTaskCommand(
        taskId: String,
        action: String,
        payload: JsonObject,
        expectedVersion: Long? = null,
    ): String? {
        // A pending write blocks every new command. The user gets the retry prompt instead, and
        // null tells the caller that nothing was sent.
        if (_state.value.isBusy || offerPendingTaskRetry()) return null
        val task = _state.value.tasks.find { it.id == taskId }
        if (task == null) {
            showMessage("Задача больше недоступна. Обновите список.")
            return null
        }
        // Submit and accept get a message about completing the task. Other actions get a refresh
        // hint.
        if (!isTaskCommandAllowed(action, taskPermissions(task))) {
            showMessage(
                if (action in setOf("submit", "accept")) {
                    "Нет прав завершить задачу"
                } else {
                    "Действие больше недоступно. Обновите задачу."
                },
            )
            return null
        }
        // Without an active membership, the command is dropped without a message.
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return null
        // With time tracking on, closing needs days and minutes; without them the user is asked to confirm.
        if (
            action in setOf("submit", "emergency_close") &&
            membership.team.timeTrackingEnabled &&
            (!payload.containsKey("days") || !payload.containsKey("minutes"))
        ) {
            // The task id and action are stored so the confirmation can re-run this same command
            // later.
            _state.update { it.copy(confirmEmergencyClosureTaskId = taskId, confirmedTaskAction = action) }
            return null
        }
        // commandTask and sendTaskMessage pass no version, so they are checked against the task's
        // current local version.
        val attempt = taskWriteAttempts.begin(
            userId = membership.currentUserId,
            teamId = membership.team.id,
            taskId = task.id,
            expectedVersion = expectedVersion ?: task.version,
            action = action,
            payload = payload,
        )
        executeTaskAttempt(attempt)
        // The command id lets the caller match the later outcome to this write.
        return attempt.commandId
    }


    fun saveTaskDraft(taskId: String, expectedVersion: Long, payload: JsonObject): String? {
        if (_state.value.isBusy || offerPendingTaskRetry()) return null
        // Unlike other commands, a missing task or missing rights returns null with no message.
        val task = _state.value.tasks.find { it.id == taskId } ?: return null
        val permissions = task.actionRights ?: return null
        // One of content, visibility or due-date rights is enough to save a draft.
        if (
            !permissions.canEditContent &&
            !permissions.canChangeVisibility &&
            !permissions.canChangeDue
        ) return null
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return null
        val attempt = taskWriteAttempts.begin(
            userId = membership.currentUserId,
            teamId = membership.team.id,
            taskId = taskId,
            expectedVersion = expectedVersion,
            action = "edit_draft",
            payload = payload,
        )
        executeTaskAttempt(attempt)
        return attempt.commandId
    }

    // While an earlier write is still pending, prompts for its retry instead of starting a new one.
    private fun offerPendingTaskRetry(): Boolean {
        if (taskWriteAttempts.pending == null) return false
        _state.update { state ->
            state.copy(
                taskRetryPrompt = state.taskRetryPrompt + 1,
                taskRetryPromptVisible = true,
            )
        }
        return true
    }

    fun retryTaskWrite() {
        if (_state.value.isBusy) return
        val pending = taskWriteAttempts.pending ?: return
        val current = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // A pending write made by another user or team is dropped rather than replayed under the
        // current account. The prompt is hidden, and nothing is sent.
        if (pending.userId != current.currentUserId || pending.teamId != current.team.id) {
            taskWriteAttempts.clear()
            _state.update {
                it.copy(
                    taskRetryPromptVisible = false,
                )
            }
            return
        }
        executeTaskAttempt(pending)
    }

    fun archiveCompletedTasks() {
        if (_state.value.isBusy || offerPendingTaskRetry()) return
        val current = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return
        val targets = _state.value.tasks
            .filter { task ->
                task.isClosed &&
                    task.retainedCompleted &&
                    !task.myArchived
            }
            .sortedBy { it.completedAt ?: it.archiveAt }
            .take(500)
        if (targets.isEmpty()) {
            showMessage("Нет завершённых задач для переноса в ваш архив.")
            return
        }
        val attempt = taskWriteAttempts.begin(
            userId = current.currentUserId,
            teamId = current.team.id,
            taskId = null,
            expectedVersion = null,
            action = "archive_batch",
            payload = buildJsonObject {
                // Each target carries its own version, because the batch itself has no task id or
                // expected version.
                put(
                    "targets",
                    kotlinx.serialization.json.JsonArray(
                        targets.map { task ->
                            buildJsonObject {
                                put("taskId", task.id)
                                put("version", task.version)
                            }
                        },
                    ),
                )
            },
        )
        executeTaskAttempt(attempt)
    }

}
