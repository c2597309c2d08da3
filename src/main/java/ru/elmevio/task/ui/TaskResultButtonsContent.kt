/*
 * Wraps a task card's submit-button row as a (Composer, Int) -> Unit. It captures the task, the
 * locked and coolingDown flags, two callbacks and the current user's id, and gives them to
 * taskSubmitButtonsContent on every call.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskResultButtonsContent(
    val task: Task,
    val locked: Boolean,
    val coolingDown: Boolean,
    val onSubmit: () -> Unit,
    val onDismiss: () -> Unit,
    val currentUserId: String,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured values go first in declared order, then composer and changed. Unlike some lambdas
     * here, no flag masks are captured.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // onSubmit and onDismiss are both () -> Unit, and locked and coolingDown are both Boolean.
        // Only their position keeps them apart.
        taskSubmitButtonsContent(task, locked, coolingDown, onSubmit, onDismiss, currentUserId, composer, changed)
    }
}
