/*
 * Task click handler that marks the clicked id for scrolling and then forwards the click. Clicking
 * the task that is already expanded sets the mark to null.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

private class TaskClickHandler(
    private val onTaskClicked: (String) -> Unit,
    private val state: ElmevioTaskUiState,
    private val scrollToExpanded: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        scrollToExpanded.value = id.takeIf { it != state.expandedTaskId }
        onTaskClicked(id)
    }
}
