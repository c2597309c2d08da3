/*
 * Captures everything the task card's action row needs, including the clipboard manager and the
 * Android context. It passes them, with the call-time composer and changed mask, to
 * taskCardActionRowContent. The fields are public and immutable, so one instance can be invoked on
 * every recomposition. A change in task, rights or session needs a new holder built with the
 * current values.
 */
package ru.elmevio.task.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.ClipboardManager
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskActionRights

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskCardActionRowContent(
    val developerModeEnabled: Boolean,
    val rights: TaskActionRights?,
    val canEdit: Boolean,
    val actions: TaskModelUiActions,
    val panels: TaskDetailPanels,
    val session: TaskInlineTextSession,
    val task: Task,
    val currentUserId: String,
    val clipboardManager: ClipboardManager,
    val context: Context,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // rights is nullable and is forwarded as-is, so any null handling happens in
        // taskCardActionRowContent. Keep the argument order in step with the constructor's
        // declaration order.
        taskCardActionRowContent(developerModeEnabled, rights, canEdit, actions, panels, session, task, currentUserId, clipboardManager, context, composer, changed)
    }
}
