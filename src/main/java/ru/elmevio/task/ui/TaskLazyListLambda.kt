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
class TaskLazyListLambda(
    private val tasks: List<ActiveListItem>,
    private val labels: MutableMap<String, Float>,
    private val expandedState: MutableState<String?>,
    private val uiState: ElmevioTaskUiState,
    private val actions: TaskModelUiActions?,
    private val showCompleted: Boolean,
    private val onTaskSelected: (Task) -> Unit,
    private val selectedState: MutableState<Set<String>>,
    private val onAdd: () -> Unit,
    private val onEdit: (JoinRequest) -> Unit,
    private val onDelete: (JoinRequest) -> Unit,
    private val onToggle: (Task) -> TaskPermissions,
    private val tags: Set<String>,
    private val tab: TaskTab,
    private val query: String,
    private val filterState: MutableState<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val onFilter: (Task) -> Unit,
    private val onSort: (Task, String) -> Unit,
    private val onGroup: (Task, String, String) -> Unit,
    private val onSearch: (Task) -> Unit,
    private val notifications: NotificationRuntime?,
    private val pendingState: MutableState<String?>,
    private val dialogState: MutableState<Clock>
) : Function1<LazyListScope, Unit> {

    /**
     * p1 is the LazyListScope that receives the items. It goes last, after every captured value.
     */
    override fun invoke(p1: LazyListScope) {
        // Arguments are matched by position. onEdit, onDelete and onToggle share one type, as do
        // several MutableState holders, so a reordering still compiles but wires the wrong
        // callback. Plain values are fixed when this object is built, while MutableState holders
        // are read whenever taskLazyContent reads them.
        taskLazyContent(
            tasks,
            labels,
            expandedState,
            uiState,
            actions,
            showCompleted,
            onTaskSelected,
            selectedState,
            onAdd,
            onEdit,
            onDelete,
            onToggle,
            tags,
            tab,
            query,
            filterState,
            listState,
            onFilter,
            onSort,
            onGroup,
            onSearch,
            notifications,
            pendingState,
            dialogState,
            p1
        )
    }
}
