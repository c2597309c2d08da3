package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.time.Clock
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/** Passes the captured list state and callbacks on to [taskLazyContent] for a lazy list scope. */
class TaskListRows(
    private val items: List<ActiveListItem>,
    private val renderedPositions: MutableMap<String, Float>,
    private val highlightedTaskId: MutableState<String?>,
    private val state: ElmevioTaskUiState,
    private val taskModelActions: TaskModelUiActions?,
    private val ownScreen: Boolean,
    private val onTaskClicked: (Task) -> Unit,
    private val collapsedSections: MutableState<Set<String>>,
    private val onJoinRequestClick: () -> Unit,
    private val onJoinRequestApprove: (JoinRequest) -> Unit,
    private val onJoinRequestReject: (JoinRequest) -> Unit,
    private val taskPermissions: (Task) -> TaskPermissions,
    private val pendingReviewIds: Set<String>,
    private val presentationTab: TaskTab,
    private val zone: String,
    private val scrollToExpanded: MutableState<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val onTaskAdvance: (Task) -> Unit,
    private val onApproverChanged: (Task, String) -> Unit,
    private val onUpdateTaskContent: (Task, String, String) -> Unit,
    private val onTaskReturn: (Task) -> Unit,
    private val reminderRuntime: NotificationRuntime?,
    private val rowTimeOpening: MutableState<String?>,
    private val presentationClock: MutableState<Clock>
) : Function1<LazyListScope, Unit> {

    /**
     * The LazyListScope that receives the items goes last, after every captured value.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are matched by position. onJoinRequestApprove and onJoinRequestReject share one
        // type, as do several MutableState holders, so a reordering still compiles but wires the wrong
        // callback. Plain values are fixed when this object is built, while MutableState holders
        // are read whenever taskLazyContent reads them.
        taskLazyContent(
            items,
            renderedPositions,
            highlightedTaskId,
            state,
            taskModelActions,
            ownScreen,
            onTaskClicked,
            collapsedSections,
            onJoinRequestClick,
            onJoinRequestApprove,
            onJoinRequestReject,
            taskPermissions,
            pendingReviewIds,
            presentationTab,
            zone,
            scrollToExpanded,
            listState,
            onTaskAdvance,
            onApproverChanged,
            onUpdateTaskContent,
            onTaskReturn,
            reminderRuntime,
            rowTimeOpening,
            presentationClock,
            scope
        )
    }
}
