/*
 * Flow collector for list interactions. Each drag start bumps manualScrollRevision and, when a
 * reveal id is currently set, passes it to onTaskRevealConsumed. Every other interaction,
 * including drag stop and cancel, is ignored.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class DragInteractionCollector(
    private val onTaskRevealConsumed: (String) -> Unit,
    private val manualScrollRevision: MutableState<Int>,
    private val currentReveal: State<String?>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            // Incrementing gives each drag a new value, so observers can tell two drags apart.
            manualScrollRevision.value += 1
            currentReveal.value?.let(onTaskRevealConsumed)
        }
    }
}
