package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/** Passes the captured screen state and callbacks on to [taskAppContentAlt] with the current composer. */
class TasksScreenAltRestart(
    private val state: ElmevioTaskUiState,
    private val onTaskTextChanged: (String) -> Unit,
    private val onCreateTask: () -> Unit,
    private val onTaskTabChanged: (TaskTab) -> Unit,
    private val onTaskClicked: (String) -> Unit,
    private val onTaskAdvance: (String) -> Unit,
    private val onTaskReturn: (String) -> Unit,
    private val onApproverChanged: (String, String) -> Unit,
    private val onUpdateTaskContent: (String, String, String) -> Unit,
    private val onTaskPriorityChanged: (TaskPriority) -> Unit,
    private val onTaskPrivacyChanged: (Boolean) -> Unit,
    private val canCreateTasks: Boolean,
    private val taskPermissions: (Task) -> TaskPermissions,
    private val onTaskProfileToggle: () -> Unit,
    private val onBack: () -> Unit,
    private val onHome: () -> Unit,
    private val onTaskUserSelected: (String?) -> Unit,
    private val onShowTeamSettings: () -> Unit,
    private val onShowAccountSettings: () -> Unit,
    private val onShowJoinRequests: () -> Unit,
    private val onShowHelp: () -> Unit,
    private val onLogout: () -> Unit,
    private val onApproveJoinRequest: (String) -> Unit,
    private val onRejectJoinRequest: (String) -> Unit,
    private val revealTaskId: String?,
    private val onRevealConsumed: (String) -> Unit,
    private val taskModelActions: TaskModelUiActions,
    private val searchedTaskId: String?,
    private val onReport: (() -> Unit)?,
    private val onSearch: () -> Unit,
    private val onShowTeam: () -> Unit,
    private val changed0: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {

    // This has the same contract as TasksScreenRestart: the current composer and its accompanying
    // changed mask are forwarded unchanged as the last arguments.
    override fun invoke(composer: Composer, changed: Int) {
        // Only the target differs from TasksScreenRestart, so an edit to this argument list
        // belongs in both classes. Order is positional and many neighbours share a type, such as
        // the () -> Unit callbacks and the five trailing Int values, so a swap compiles silently.
        taskAppContentAlt(
            state,
            onTaskTextChanged,
            onCreateTask,
            onTaskTabChanged,
            onTaskClicked,
            onTaskAdvance,
            onTaskReturn,
            onApproverChanged,
            onUpdateTaskContent,
            onTaskPriorityChanged,
            onTaskPrivacyChanged,
            canCreateTasks,
            taskPermissions,
            onTaskProfileToggle,
            onBack,
            onHome,
            onTaskUserSelected,
            onShowTeamSettings,
            onShowAccountSettings,
            onShowJoinRequests,
            onShowHelp,
            onLogout,
            onApproveJoinRequest,
            onRejectJoinRequest,
            revealTaskId,
            onRevealConsumed,
            taskModelActions,
            searchedTaskId,
            onReport,
            onSearch,
            onShowTeam,
            changed0,
            changed1,
            changed2,
            changed3,
            defaults,
            composer,
            changed
        )
    }
}
