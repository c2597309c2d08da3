/*
 * Holds the inputs of a task card's inline text editor as a (Composer, Int) -> Unit. These are the
 * task, the edited text, local ids, three rights flags, the actions, the inline session, the
 * detail panels, a dismiss callback and two flag masks. All are handed to taskTextEditorContent on
 * every call, together with the caller's composer and changed mask.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskTextEditorRestart(
    val task: Task,
    val text: String,
    val localIds: List<String>,
    val canOpenEffectiveRights: Boolean,
    val canEditEffectiveRights: Boolean,
    val actions: TaskModelUiActions,
    val session: TaskInlineTextSession,
    val modelPanels: TaskDetailPanels,
    val canManageAccess: Boolean,
    val onDismiss: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * canOpenEffectiveRights, canEditEffectiveRights and canManageAccess are all Boolean. A
     * reordering would compile but grant or hide the wrong rights controls.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match taskTextEditorContent exactly. The captured changedFlags
        // and defaultFlags pass through unchanged, ahead of the composer and this call's own
        // changed mask.
        taskTextEditorContent(task, text, localIds, canOpenEffectiveRights, canEditEffectiveRights, actions, session, modelPanels, canManageAccess, onDismiss, changedFlags, defaultFlags, composer, changed)
    }
}
