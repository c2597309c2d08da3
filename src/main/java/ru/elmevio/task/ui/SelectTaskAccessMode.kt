/*
 * Lets a no-argument click callback run selectTaskAccessMode with values fixed when the card built
 * it. editorIsDark is the only one that can change afterwards, through its MutableState.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.TaskAccessMode

// Values captured by a lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class SelectTaskAccessMode(
    val helpVisible: Boolean,
    val accessMode: TaskAccessMode,
    val onAccessChange: (TaskAccessMode) -> Unit,
    val onPeopleChange: (TaskAccessMode) -> Unit,
    val editorIsDark: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Unlike the composable lambdas here, invoke receives no Composer or change mask. Only the
     * five captured values reach the body.
     */
    override fun invoke() {
        // onAccessChange and onPeopleChange share the same type, so swapping them here would still
        // compile.
        selectTaskAccessMode(helpVisible, accessMode, onAccessChange, onPeopleChange, editorIsDark)
    }
}
