/*
 * Implements () -> Unit directly with private fields, unlike the Function0<Any?> actions, and has
 * the same body as EditBackToPanelAction.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Goes back to the action panel from a confirm step.
 * enabled, item and mode are fixed when this is built; livePage and session are read when invoked.
 */
internal class ConfirmBackToPanelAction(
    private val enabled: Boolean,
    private val item: NotificationItem,
    private val mode: String,
    private val livePage: State<Pair<String, String>>,
    private val session: MutableState<ReminderPanelState>,
) : () -> Unit {
    /**
     * Because the two back paths are separate types, one can change without touching the other.
     */
    override fun invoke() {
        backToPanel(enabled, item, mode, livePage, session)
    }
}
