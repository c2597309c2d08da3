package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/** Passes the captured list state and callbacks on to [taskLazyContent] for a lazy list scope. */
class TaskLazyListLambda(
    private val tasks: List<TaskItem>,
    private val labels: Map<Int, String>,
    private val expandedState: MutableState<Boolean>,
    private val uiState: ElmevioTaskUiState,
    private val actions: TaskModelUiActions,
    private val showCompleted: Boolean,
    private val onTaskSelected: (Int?) -> Unit,
    private val selectedState: MutableState<Int?>,
    private val onAdd: () -> Unit,
    private val onEdit: (TaskItem) -> Unit,
    private val onDelete: (TaskItem) -> Unit,
    private val onToggle: (TaskItem) -> Unit,
    private val tags: Set<String>,
    private val tab: TaskTab,
    private val query: String,
    private val filterState: MutableState<TaskFilterState>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val onFilter: (String) -> Unit,
    private val onSort: (String, String) -> Unit,
    private val onGroup: (String, String, Boolean) -> Unit,
    private val onSearch: (String) -> Unit,
    private val notifications: NotificationRuntime,
    private val pendingState: MutableState<NotificationPreferences?>,
    private val dialogState: MutableState<NotificationDialog?>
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
