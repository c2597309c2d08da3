/*
 * Click handler that decides whether a task row may open its personal time view. It reads the
 * current notification snapshot and picks the matching notification for this task. It then stores
 * a TaskRowTimeOpening, or sends a feedback message.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.Task
import ru.elmevio.task.notifications.NotificationReducer
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

private class TaskTimeOpeningClick(
    private val reminderRuntime: NotificationRuntime,
    private val ownScreen: Boolean,
    private val task: Task,
    private val state: ElmevioTaskUiState,
    private val taskModelActions: TaskModelUiActions?,
    private val rowTimeOpening: MutableState<TaskRowTimeOpening?>,
) : () -> Unit {
    override fun invoke() {
        val snapshot = reminderRuntime.state.value
        // Keeps notifications for this task and company, with requests sorted first. It then takes
        // the first one that is personal or a request, so a request wins over a personal item; the
        // result is null when none match.
        val item = NotificationReducer.effective(snapshot)
            .filter { candidate -> candidate.subjectId == task.id && candidate.teamId == task.companyId }
            .sortedWith(RequestFirstComparator())
            .firstOrNull { candidate -> candidate.kind == "personal" || NotificationReducer.isRequest(candidate) }
        // Every condition must hold; a null item fails the canPlan == true check, and a version
        // mismatch means the card is stale.
        val canOpenTaskTime = ownScreen && !task.isClosed && snapshot.owner == state.currentUserId && item?.canPlan == true && item.taskVersion == task.version
        if (canOpenTaskTime) {
            rowTimeOpening.value = TaskRowTimeOpening(binding = snapshot.binding, item = item)
        } else {
            // No feedback is shown when taskModelActions or its onFeedback is null.
            taskModelActions?.onFeedback?.invoke("Личное время недоступно. Проверьте актуальную карточку")
        }
    }
}
