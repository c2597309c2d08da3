package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/** Passes the captured screen state and callbacks on to [taskAppContentAlt] with the current composer. */
class TaskAppScreenAltLambda(
    private val uiState: ElmevioTaskUiState,
    private val onAction: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelect: (TaskTab) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onFilter: (String) -> Unit,
    private val content: (String, String) -> Unit,
    private val row: (String, String, String) -> Unit,
    private val onCheck: (TaskPriority) -> Unit,
    private val onSort: (Boolean) -> Unit,
    private val showHints: Boolean,
    private val onTitleChange: (Task) -> TaskPermissions,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val onReset: () -> Unit,
    private val onTagChange: (String?) -> Unit,
    private val onOpenHelp: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onClose: () -> Unit,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val onLanguage: (String) -> Unit,
    private val onTheme: (String) -> Unit,
    private val title: String?,
    private val onDetail: (String) -> Unit,
    private val actions: TaskModelUiActions,
    private val subtitle: String?,
    private val onRetry: (() -> Unit)?,
    private val onConfirm: () -> Unit,
    private val onDismissDialog: () -> Unit,
    private val firstIndex: Int,
    private val lastIndex: Int,
    private val minCount: Int,
    private val maxCount: Int,
    private val spacing: Int
) : Function2<Composer, Int, Unit> {

    // This has the same contract as TaskAppScreenLambda: p1 is the current Composer and p2 is its
    // accompanying Int, both forwarded unchanged as the last arguments.
    override fun invoke(p1: Composer, p2: Int) {
        // Only the target differs from TaskAppScreenLambda, so an edit to this argument list
        // belongs in both classes. Order is positional and many neighbours share a type, such as
        // the () -> Unit callbacks and the five trailing Int values, so a swap compiles silently.
        taskAppContentAlt(
            uiState,
            onAction,
            onDismiss,
            onSelect,
            onNavigate,
            onSearch,
            onFilter,
            content,
            row,
            onCheck,
            onSort,
            showHints,
            onTitleChange,
            onSave,
            onCancel,
            onReset,
            onTagChange,
            onOpenHelp,
            onOpenSettings,
            onClose,
            onExport,
            onImport,
            onLanguage,
            onTheme,
            title,
            onDetail,
            actions,
            subtitle,
            onRetry,
            onConfirm,
            onDismissDialog,
            firstIndex,
            lastIndex,
            minCount,
            maxCount,
            spacing,
            p1,
            p2
        )
    }
}
