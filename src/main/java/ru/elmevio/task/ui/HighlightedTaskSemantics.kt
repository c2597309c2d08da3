/*
 * Semantics block that sets an accessibility state description on a team-task row only while its
 * id equals highlightedTaskId. All other rows get nothing from it.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

private class HighlightedTaskSemantics(
    private val item: ActiveListItem,
    private val highlightedTaskId: MutableState<String?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        if (item is ActiveListItem.TeamTask && item.task.id == highlightedTaskId.value) {
            // The label is a fixed literal, not a string resource.
            semantics.stateDescription = "Недавно перенесено"
        }
    }
}
